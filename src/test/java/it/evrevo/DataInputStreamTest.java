/*
 * Checks that DataInputStream turns EventBus map messages into listener calls, once for each
 * distinct registered triple. Type 0 messages are dropped, a device named as exceptKey is skipped,
 * and release stops all delivery.
 */
package it.evrevo;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataInputStreamTest {

    /**
     * Each message's single value byte equals its type, so the delivered value shows which post
     * produced it.
     */
    private static void post(int type, String exceptKey) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        message.put("value", new byte[] {(byte) type});
        if (exceptKey != null) {
            message.put("exceptKey", exceptKey);
        }
        EventBus.getDefault().post(message);
    }

    @Test
    public void fansEachNotificationOutOncePerTripleExceptTheExceptedDevice() {
        List<String> received = new ArrayList<>();
        DataInputStream stream = new DataInputStream((device, service, characteristic, value) ->
                received.add(device + " " + service + " " + characteristic + " " + value[0]));
        stream.add("dev1", "svc", "chr1");
        // Repeating a triple must not double its delivery.
        stream.add("dev1", "svc", "chr1");
        stream.add("dev2", "svc", "chr2");
        try {
            post(1, null);
            // Type 0 is expected to deliver nothing.
            post(0, null);
            post(1, "dev1");
        } finally {
            stream.release();
        }
        // Posted after release, this must not reach the listener.
        post(1, null);

        assertEquals(List.of("dev1 svc chr1 1", "dev2 svc chr2 1", "dev2 svc chr2 1"), received);
    }
}

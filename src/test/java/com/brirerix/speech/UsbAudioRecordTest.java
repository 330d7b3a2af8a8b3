/*
 * Tests UsbAudioRecord against a device registered in Robolectric's UsbManager shadow, whose name
 * is the path of a file of interleaved 16-bit stereo PCM. Recorded gathers the stereo, left and
 * right bytes from onRecord, and keeps error codes and release events as strings. The tests cover
 * the left and right split, a restart right after release while the first recording's callback is
 * still running, -3 with no device, and -4 when the permission broadcast says denied.
 */
package com.brirerix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UsbAudioRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Attaches a stand-in device whose name is the path of a PCM file, DIR/001/002. */
    static void attach(File folder, byte[] pcm, boolean granted) throws Exception {
        File device = new File(folder, "001/002");
        // The parent folders must exist before Files.write can create the file.
        device.getParentFile().mkdirs();
        Files.write(device.toPath(), pcm);
        UsbDevice usbDevice = new UsbDevice.Builder(device.getPath(), 0x1234, 0x5678, 1, 0, 0, "maker", "mic",
                "1.0", new UsbConfiguration[0], "1", false, true, false, false, false).build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        // granted sets whether the shadow reports permission for the device;
        // reportsADeniedPermission passes false.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, granted);
    }

    /**
     * Callbacks come from the recording thread, so the error list is synchronized and onRecord is
     * synchronized to keep the three streams in step.
     */
    static class Recorded implements UsbAudioRecord.RecordListener {
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
        final ByteArrayOutputStream stereo = new ByteArrayOutputStream();
        final ByteArrayOutputStream left = new ByteArrayOutputStream();
        final ByteArrayOutputStream right = new ByteArrayOutputStream();

        @Override
        public synchronized void onRecord(byte[] stereoBytes, byte[] leftBytes, byte[] rightBytes) {
            stereo.write(stereoBytes, 0, stereoBytes.length);
            left.write(leftBytes, 0, leftBytes.length);
            right.write(rightBytes, 0, rightBytes.length);
        }

        @Override
        public void onError(int errno, String error) {
            errors.add(String.valueOf(errno));
        }

        @Override
        public void onRelease() {
            errors.add("release");
        }
    }

    @Test
    public void splitsTheDevicesStereoIntoLeftAndRight() throws Exception {
        // 8 buffers of 2048 bytes: left samples count up, right samples count down.
        byte[] pcm = new byte[8 * 2048];
        byte[] left = new byte[pcm.length / 2];
        byte[] right = new byte[pcm.length / 2];
        // Each stereo frame is 4 bytes, the left sample then the right, both little-endian. For i
        // = 300 the left bytes are 0x2C, 0x01, and -300 gives right bytes 0xD4, 0xFE.
        for (int i = 0; i < pcm.length / 4; i++) {
            pcm[4 * i] = left[2 * i] = (byte) i;
            pcm[4 * i + 1] = left[2 * i + 1] = (byte) (i >> 8);
            pcm[4 * i + 2] = right[2 * i] = (byte) -i;
            pcm[4 * i + 3] = right[2 * i + 1] = (byte) (-i >> 8);
        }
        attach(folder.getRoot(), pcm, true);
        Recorded recorded = new Recorded();
        UsbAudioRecord record = new UsbAudioRecord(RuntimeEnvironment.getApplication());
        record.startRecording(recorded);
        // Waits until every stereo byte has arrived before comparing the halves.
        Params.await(() -> recorded.stereo.size() == pcm.length);

        // A successful start reports code 0 first.
        assertEquals("0", recorded.errors.get(0));
        assertArrayEquals(pcm, recorded.stereo.toByteArray());
        assertArrayEquals(left, recorded.left.toByteArray());
        assertArrayEquals(right, recorded.right.toByteArray());
    }

    @Test
    public void startsAgainRightAfterARelease() throws Exception {
        // 256 buffers of 2048 bytes keep the first recording going long enough to be released
        // mid-run.
        byte[] pcm = new byte[256 * 2048];
        attach(folder.getRoot(), pcm, true);
        UsbAudioRecord record = new UsbAudioRecord(RuntimeEnvironment.getApplication());
        Recorded second = new Recorded();
        // The latch makes sure release happens only after the first recording has delivered data.
        CountDownLatch recording = new CountDownLatch(1);
        record.startRecording(new Recorded() {
            @Override
            public synchronized void onRecord(byte[] stereoBytes, byte[] leftBytes, byte[] rightBytes) {
                // The first recording's thread is still busy when the second recording starts.
                recording.countDown();
                // Holds the first thread inside onRecord for up to 500 ms, or until the second
                // recording delivers, so the two recordings overlap.
                long end = System.currentTimeMillis() + 500;
                while (second.stereo.size() == 0 && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
            }
        });
        recording.await();
        record.release();
        record.startRecording(second);
        // Passes only if the second recording delivers the whole file while the first thread may
        // still be inside its callback.
        Params.await(() -> second.stereo.size() == pcm.length);
    }

    @Test
    public void reportsNoDevice() {
        Recorded recorded = new Recorded();
        new UsbAudioRecord(RuntimeEnvironment.getApplication()).startRecording(recorded);

        // With no device attached, -3 is the only entry: no start code and no release.
        assertEquals(Collections.singletonList("-3"), recorded.errors);
    }

    @Test
    public void reportsADeniedPermission() throws Exception {
        attach(folder.getRoot(), new byte[2048], false);
        Recorded recorded = new Recorded();
        new UsbAudioRecord(RuntimeEnvironment.getApplication()).startRecording(recorded);
        // Sends the package's permission action with EXTRA_PERMISSION_GRANTED set to false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brirerix.uac.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // assertion runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The denial yields -4 alone, with no start code before it.
        assertEquals(Collections.singletonList("-4"), recorded.errors);
    }
}

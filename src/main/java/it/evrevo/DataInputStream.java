/*
 * Fans EventBus messages out to a listener, once per registered device/service/characteristic
 * triple. The constructor registers the instance on the default EventBus, so release() must be
 * called to stop delivery. add() keeps the triple list free of duplicates. When a posted Map
 * carries an integer "type" of 1, its "value" bytes go to the listener for every stored triple
 * except those whose peripheral ID equals the optional "exceptKey" entry.
 */
package it.evrevo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataInputStream {
    private List<DataStreamAttr> list;
    private InputListener inputListener;

    public DataInputStream(InputListener input) {
        list = new ArrayList<>();
        inputListener = input;

        EventBus.getDefault().register(this);
    }

    // This method need to call if you are done. (EventBus unregister)
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    // Add Service & Characteristic UUID & Device Mac Address.
    public void add(String deviceAddress, String serviceUUID, String characteristicUUID) {
        // Linear scan over all stored triples; an exact match on all three strings leaves the list
        // unchanged, so repeating add() never causes a second onReceive call per message.
        boolean duplicate = false;
        for (int i = 0; i < list.size(); i++) {
            DataStreamAttr attr = list.get(i);
            if (attr.characteristicUUID.equals(characteristicUUID)
                    && attr.serviceUUID.equals(serviceUUID)
                    && attr.peripheralID.equals(deviceAddress)) {
                duplicate = true;
                break;
            }
        }
        if (duplicate == false) {
            list.add(new DataStreamAttr(deviceAddress, serviceUUID, characteristicUUID));
        }
    }

    // Receives messages posted on the EventBus and forwards them to every registered attribute,
    // except the one whose peripheral matches "exceptKey".
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEventPosting(Map<String, Object> message) {
        if (inputListener == null) {
            return;
        }

        String exceptKey = "";

        if (message.containsKey("exceptKey")) {
            exceptKey = (String) message.get("exceptKey");
        }

        if (message.containsKey("type")) {
            // The value is unboxed, so "type" must hold an Integer; any other type throws
            // ClassCastException before anything is delivered.
            int type = (int) message.get("type");
            if (type == 1) {
                for (int i = 0; i < list.size(); i++) {
                    DataStreamAttr attr = list.get(i);
                    byte[] msg = (byte[]) message.get("value");

                    if (inputListener == null) {
                        break;
                    }

                    // Example: with triples for peripherals A, B and C and exceptKey "B",
                    // onReceive runs for A and then C, each time with the same byte array.
                    if (exceptKey.equals(attr.peripheralID) == false) {
                        inputListener.onReceive(attr.peripheralID, attr.serviceUUID, attr.characteristicUUID, msg);
                    }
                }
            }
        }
    }

    public interface InputListener {
        void onReceive(String deviceAddress, String serviceUUID, String characteristicUUID, byte[] value);
    }
}

package it.evrevo;

/**
 * One device, service and characteristic triple that DataInputStream feeds.
 */
public class DataStreamAttr {
    public String peripheralID;
    public String serviceUUID;
    public String characteristicUUID;

    public DataStreamAttr(String peripheralID, String serviceUUID, String characteristicUUID) {
        this.peripheralID = peripheralID;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }
}

package app.probe;

import ultrasound.DeviceConnection;

/**
 * What a discovery found: the device's name ("<MODEL> <SERIAL>", which PrinterFactory reads as its
 * model), where the name came from, how it is linked, its model prefix, and the address to reach
 * it. A network device's address is the probe-address setting, DeviceConnection.HOST.
 */
public class DeviceDescriptor {
    public static final DeviceDescriptor NONE = new DeviceDescriptor("", "", "", "", "", "");

    public enum SourceKind { UDP, SSID }

    public enum NetworkMode { WIFI_AP, WIFI_DIRECT }

    public enum OperationMode { USB }

    public enum Transport { USB }

    public String model;
    public String source;
    public String link;
    public String prefix;
    public String mac;
    public String address;

    public DeviceDescriptor(String model, String source, String link, String prefix, String mac, String address) {
        this.model = model;
        this.source = source;
        this.link = link;
        this.prefix = prefix;
        this.mac = mac;
        this.address = address;
    }

    /** A device found on USB; it has no network address. */
    public static DeviceDescriptor create(String model, String source, String link, String prefix) {
        return new DeviceDescriptor(model, source, link, prefix, "", "");
    }

    public static DeviceDescriptor ofNetwork(String model, String source, String link, String prefix) {
        return ofNetworkKeyed(model, source, link, prefix, "");
    }

    public static DeviceDescriptor ofNetworkKeyed(String model, String source, String link, String prefix, String mac) {
        return new DeviceDescriptor(model, source, link, prefix, mac, DeviceConnection.HOST);
    }

    public String getModel() {
        return model;
    }

    public String getAddress() {
        return address;
    }
}

package app.probe;

/** The TCP transport of most Wi-Fi devices: port 52001 on the probe address (DeviceConnection.HOST). */
public class DefaultContext extends SocketConnection3 {
}

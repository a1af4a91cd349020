package ultrasound;

/**
 * A session's link to the probe over DeviceConnection: start() keeps the command and data sockets
 * up with the heartbeat, stop() ends both, and send() writes a command on the data socket (5003).
 */
public class CommandSender extends DeviceConnection {

    public CommandSender(ScanDevice device) {
        super(device);
    }

    public void start() {
        startHeartbeat();
    }

    public void stop() {
        stopHeartbeat();
    }

    /**
     * A command sent while the link is down is dropped; the session sends its settings again when
     * the link comes up.
     */
    public void send(byte[] command) {
        SocketConnection socket = dataSocket;
        if (socket != null) {
            socket.queueWrite(command, command.length);
        }
    }
}

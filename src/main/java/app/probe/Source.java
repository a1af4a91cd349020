package app.probe;

import java.util.Map;

/**
 * A device's transport (TCP or USB). PrinterManager opens it with a Callback for connection
 * changes; the session that PrinterManager then builds becomes its DataProvider and starts its
 * heartbeat, which asks the provider for the bytes to send, and what arrives goes back to the
 * provider under "socket". NONE is the transport of no device: it never connects.
 */
public abstract class Source {
    public static final Source NONE = new Source() {};

    /** Connection changes, told to PrinterManager. */
    public interface Callback {
        void onConnected();

        void onDisconnected();
    }

    /** The session behind a transport: what to send for a command, and what came in. */
    public interface DataProvider {
        byte[] getBytes(String command);

        void onUpdate(Map<String, Object> data);
    }

    /** The command a heartbeat tick asks the provider for; its name is the key the builders read. */
    public enum Command {
        HEART_BEAT,
        MAGNETIC_PARAMS_CONTROL
    }

    public void setCallback(Callback callback) {
    }

    public void setDataProvider(DataProvider provider) {
    }

    public void connect(int timeoutMs) {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public void startHeartbeat() {
    }

    public void stopHeartbeat() {
    }

    /**
     * The 512-byte blocks the next frame holds, for a transport that reads a frame as blocks (the
     * USB one, UsbDataConnection); the others have framing of their own.
     */
    public void setBlockCount(int blockCount) {
    }

    public void open(int timeoutMs) {
        connect(timeoutMs);
    }

    public boolean isOpen() {
        return isConnected();
    }

    public boolean isOpening() {
        return isConnecting();
    }

    public void stop() {
        stopHeartbeat();
        disconnect();
    }
}

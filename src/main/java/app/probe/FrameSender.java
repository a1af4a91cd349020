package app.probe;

public class FrameSender {

    public ByteDataListener transport;

    public boolean connected;

    // null check + dispatch to the listener
    public void sendFrame(byte[] frame, int length) {
        // transport must be set before the first non-null frame; null frames are dropped.
        if (frame != null) {
            this.transport.onData(frame, length);
        }
    }
}

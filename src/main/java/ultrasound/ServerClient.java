package ultrasound;

/**
 * A session's link for the probes that send whole frames: the sockets of DeviceConnection, with
 * the image stream cut into frames by a FrameBuffer before it reaches the session.
 */
public class ServerClient extends CommandSender implements FrameBuffer.FrameSink {

    public ScanDevice session;
    public FrameBuffer buffer;

    public ServerClient(ScanDevice session) {
        super(null);
        this.session = session;
        this.device = new Link();
    }

    public void setBuffer(FrameBuffer buffer) {
        this.buffer = buffer;
        buffer.sink = this;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void connect(String host) {
        setHost(host);
        start();
    }

    @Override
    public void accept(byte[] frame) {
        session.onFrameRead(frame);
    }

    /**
     * Hands the sockets' traffic to the session; stream bytes pass the frame buffer when there is one.
     */
    public class Link extends ScanDevice {

        @Override
        public byte[] readFrame(int tick) {
            return session.readFrame(tick);
        }

        @Override
        public void onFrameRead(byte[] data) {
            if (buffer != null) {
                buffer.write(data);
            } else {
                session.onFrameRead(data);
            }
        }

        @Override
        public void onFrameSent(byte[] data) {
            session.onFrameSent(data);
        }

        @Override
        public void setTransportPaused(boolean paused) {
            session.setTransportPaused(paused);
        }
    }
}

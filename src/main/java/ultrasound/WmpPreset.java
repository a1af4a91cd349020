/*
 * Settings for a network-streamed probe. Its view is a SessionHandler bound to a ServerClient that
 * reads from DeviceConnection.HOST.
 */
package ultrasound;

public class WmpPreset extends BaseSettings {

    /**
     * Leaves the imaging values at whatever BaseSettings provides; only the prefixed constructor
     * fills them.
     */
    public WmpPreset() {
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    @Override
    public ScanDevice createView(){



        SessionHandler handler = new SessionHandler();
        handler.settings = this;

        // The handler and client reference each other: the client is built with the handler, then
        // passed back through setClient.
        ServerClient client = new ServerClient(handler);

        client.setBuffer(new FrameBuffer());
        // Reads HOST when the view is created, so a changed host applies only to views created
        // afterwards.
        client.setHost(DeviceConnection.HOST);

        handler.setClient(client);

        // The session does not start on its own.
        handler.setAutoStart(false);
        // Starts at depth 64 for 128 lines.
        handler.setDepth(imaging.lineCount/2);

        return handler;
    }


    public WmpPreset(String prefix) {
        super(prefix);

        setPrefix("WMP");

        imaging.maxDepth = 16.0f;
        imaging.sectorAngle = (float) (80 * Math.PI /180.0);
        imaging.inverted = false;
        imaging.offset = 0;
        imaging.lineCount = 128;
        imaging.sampleCount = 512;

        // Sample counts rise with each level, from 280 up to the full 512, alongside periods from
        // 100 to 180.
        imaging.sampleCounts[0] = 280;
        imaging.sampleCounts[1] = 392;
        imaging.sampleCounts[2] = 450;
        imaging.sampleCounts[3] = 512;

        imaging.periods[0] = 100;
        imaging.periods[1] = 140;
        imaging.periods[2] = 160;
        imaging.periods[3] = 180;

        imaging.calibration = Calibration.getInstance().forRange(-0.026, 1.0, 0.27450980392156865, 1.05);

        // About 2.22 MHz, with a minimum period of 1 at every level.
        imaging.frequency = 2.222222e6f;
        imaging.minPeriods[0] = 1;
        imaging.minPeriods[1] = 1;
        imaging.minPeriods[2] = 1;
        imaging.minPeriods[3] = 1;


    }


}

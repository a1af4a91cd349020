/*
 * Configures a single probe with fixed imaging values, four-entry tables and gain and zoom presets
 * in its constructor. createView returns a SessionHandler whose ServerClient is connected to
 * DeviceConnection.HOST before being attached, with depth at half of gainLimit.
 */
package ultrasound;

public class WspProbe extends BaseSettings {

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public ScanDevice createView() {
        SessionHandler session = new SessionHandler();
        session.settings = this;
        ServerClient client = new ServerClient(session);
        client.setBuffer(new FrameBuffer());
        client.connect(DeviceConnection.HOST);
        session.setClient(client);
        // With gainLimit 128 from the constructor, depth starts at 64.
        session.setDepth(imaging.gainLimit / 2);
        return session;
    }

    public WspProbe(String str) {
        super(str);
        setPrefix("WSP");

        imaging.depth = 41f;
        imaging.scale = 1.3613569f;
        imaging.enabled = false;
        imaging.offset = 0f;
        imaging.gainLimit = 128;
        imaging.lineCount = 512;

        // All four line widths equal lineCount, 512.
        imaging.lineWidths[0] = 512;
        imaging.lineWidths[1] = 512;
        imaging.lineWidths[2] = 512;
        imaging.lineWidths[3] = 512;

        imaging.minPeriods[0] = 90;
        imaging.minPeriods[1] = 120;
        imaging.minPeriods[2] = 160;
        imaging.minPeriods[3] = 200;

        Calibration cal = Calibration.getInstance().scale(1.3f);
        imaging.calibration = cal;
        imaging.sampleRate = 5.0E7f;

        imaging.depthSteps[0] = 11;
        imaging.depthSteps[1] = 16;
        imaging.depthSteps[2] = 20;
        imaging.depthSteps[3] = 25;

        // Each preset maps a name to gain and zoom; abdomen has the highest gain, 80, kidney the
        // lowest, 40.
        String presetsJson = "{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}";
        loadPresets(presetsJson);
    }
}

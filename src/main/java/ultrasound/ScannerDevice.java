/*
 * Configures a single-probe scanner with 256 by 256 imaging, a 180 degree angle limit and four
 * gain and low-level steps, and builds a session view that reads 128-row frames with no extra
 * rows.
 */
package ultrasound;

public class ScannerDevice extends BaseSettings {
  public ScannerDevice(String name) {
    super(name);
    setPrefix("WUP");
    imaging.sampleRate = 100000;
    imaging.angleLimit = ProbeSettings.toAngle(180);
    imaging.enabled = true;
    imaging.maxAngle = 180;
    imaging.widthPx = 256;
    imaging.heightPx = 256;
    imaging.sizeX[0] = 256;
    imaging.sizeX[1] = 256;
    imaging.sizeX[2] = 256;
    imaging.sizeX[3] = 256;
    imaging.gainSteps[0] = 70;
    imaging.gainSteps[1] = 100;
    imaging.gainSteps[2] = 120;
    imaging.gainSteps[3] = 160;
    imaging.calibration = Calibration.getInstance().scale(1.0f);
    imaging.maxValue = 50000000f;
    imaging.lowLevels[0] = 18;
    imaging.lowLevels[1] = 26;
    imaging.lowLevels[2] = 32;
    imaging.lowLevels[3] = 40;
  }

  @Override
  public ScanDevice createView() {
    SessionHandler session = new SessionHandler();
    // Each createView call gets its own reader and buffers.
    session.frameReader = new FrameReader(128, 0);
    session.settings = this;
    return session;
  }
}

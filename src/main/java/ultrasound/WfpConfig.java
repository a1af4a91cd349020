/*
 * Settings with the WFP prefix: frequency 38.4, which also sets the angle, four levels with gain
 * 512 and periods 45, 80, 100 and 120, and a 128 by 512 image. 128 x 512 = 65536 bytes, the size
 * of 128 blocks of 512, which is TransmitController's default main image.
 */
package ultrasound;

public class WfpConfig extends BaseSettings {
    public WfpConfig(String name) {
        super(name);
        setPrefix("WFP");
        this.imaging.maxRate = 100000.0f;
        this.imaging.angle = Device.toAngle(38.4f);
        this.imaging.enabled = true;
        this.imaging.frequency = 38.4f;
        this.imaging.width = 128;
        this.imaging.height = 512;
        this.imaging.gains[0] = 512;
        this.imaging.gains[1] = 512;
        this.imaging.gains[2] = 512;
        this.imaging.gains[3] = 512;
        this.imaging.periods[0] = 45;
        this.imaging.periods[1] = 80;
        this.imaging.periods[2] = 100;
        this.imaging.periods[3] = 120;
        this.imaging.calibration = Calibration.getInstance().forFactor(1.1f);
        this.imaging.maxLimit = 50000000.0f;
        this.imaging.steps[0] = 6;
        this.imaging.steps[1] = 10;
        this.imaging.steps[2] = 13;
        this.imaging.steps[3] = 15;
    }
}

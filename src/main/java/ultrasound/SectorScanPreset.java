/*
 * Sets the same imaging values and clinical presets as MicroPreset, but on top of DeviceBase: a
 * 128-line sector with 512 samples at every level.
 */
package ultrasound;

public class SectorScanPreset extends  DeviceBase {

    public SectorScanPreset(String prefix) {
        super(prefix);

        setPrefix("WSP");

        imaging.maxDepth = 41.0f;
        // 78 degrees in radians, about 1.361.
        imaging.sectorAngle = (float) (78 * Math.PI /180.0);
        imaging.inverted = false;
        imaging.offset = 0;
        imaging.lineCount = 128;
        imaging.sampleCount = 512;

        imaging.sampleCounts[0] = 512;
        imaging.sampleCounts[1] = 512;
        imaging.sampleCounts[2] = 512;
        imaging.sampleCounts[3] = 512;

        // Four period levels, paired index by index with sampleCounts and minPeriods.
        imaging.periods[0] = 90;
        imaging.periods[1] = 120;
        imaging.periods[2] = 160;
        imaging.periods[3] = 200;

        // 78/60f is float division and gives 1.3; integer division would give 1.
        imaging.calibration = Calibration.getInstance().forFactor(78/60f);

        imaging.frequency = 50e6f;
        imaging.minPeriods[0] = 11;
        imaging.minPeriods[1] = 16;
        imaging.minPeriods[2] = 20;
        imaging.minPeriods[3] = 25;


        // Presets are written as single-quoted JSON, each entry giving a gain and a zoom level.
        loadPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");

    }


}

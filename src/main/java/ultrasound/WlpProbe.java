/*
 * Configures a linear probe with prefix WLP: 128 lines of 512 samples over width 38.4, which is
 * also converted to the angle, four focus zones at depths 40 to 100, and per-exam presets.
 */
package ultrasound;

public class WlpProbe extends DeviceBase {
    public WlpProbe(String contour) {
        super(contour);
        setPrefix("WLP");
        imagingParams.pulseRate = 100000.0F;
        // 宽度信息
        imagingParams.angle = ProbeSettings.toAngle( 38.4F );
        imagingParams.linear = true;
        imagingParams.width = 38.4F;
        imagingParams.lineCount = 128;
        imagingParams.sampleCount = 512;

        // All four focus zones use the full 512 samples.
        for ( int i = 0; i < 4; ++i ) {
            imagingParams.focusSamples[i] = 512;
        }
        imagingParams.focusDepths[0] = 40;
        imagingParams.focusDepths[1] = 60;
        imagingParams.focusDepths[2] = 80;
        imagingParams.focusDepths[3] = 100;
        imagingParams.calibration = Calibration.getInstance().convert( 1.3F );
        imagingParams.sampleRate = 5.0E7F;
        imagingParams.depthLevels[0] = 5;
        imagingParams.depthLevels[1] = 8;
        imagingParams.depthLevels[2] = 10;
        imagingParams.depthLevels[3] = 13;
        // Presets give each exam name a gain from 40 to 80 and a zoom from 1 to 3, written as
        // single-quoted JSON.
        loadPresets( "{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2},'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1}}" );
    }
}

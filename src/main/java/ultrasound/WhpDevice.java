/*
 * Configures a linear probe with 128 lines of 512 samples across a 25.6 width. It has four depth
 * levels of 512 samples each, with depths of 20, 30, 40 and 50 and zoom factors 3, 4, 5 and 7. The
 * pulse and sample rates are fixed. Exam presets of gain and zoom are loaded from a JSON string.
 */
package ultrasound;

public class WhpDevice extends DeviceBase {
	public WhpDevice(String name) {
		super(name);
		setPrefix("WHP");

		imaging.pulseRate = 1.0e5f;
		imaging.angle = ProbeSettings.toAngle(25.6f);
		imaging.linear = true;
		imaging.width = 25.6f;
		imaging.lineCount = 128;
		imaging.sampleCount = 512;

		for(int i = 0; i < 4; ++i) {
			imaging.zoomSamples[i] = 512;
			imaging.zoomDepths[i] = (i + 2) * 10;
		}
		
        imaging.calibration = Calibration.getInstance().convert(1.0f);
		imaging.sampleRate = 5.0e7f;
		imaging.zoomFactors[0] = 3;
		imaging.zoomFactors[1] = 4;
		imaging.zoomFactors[2] = 5;
		imaging.zoomFactors[3] = 7;

		String gainJS = "{'thyroid':{'gain':80,'zoom':3},'smallParts':{'gain':60,'zoom':2}," +
				"'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2}," +
				"'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2}," +
				"'msk':{'gain':40,'zoom':1}}";
		loadPresets(gainJS);
	}

}

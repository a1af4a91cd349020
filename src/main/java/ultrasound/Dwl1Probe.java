package ultrasound;

/**
 * DW-L1: the Wi-Fi linear probe with colour, power and PW (MainActivity's colour and PW frames name
 * it), on the colour descriptor whose session is ColorParams: 128 lines of 512 samples, 20 to 50
 * deep as the WHP family.
 */
public class Dwl1Probe extends CameraState {
    public Dwl1Probe(String contour) {
        super(contour);
        setPrefix("DWP");
        imaging.linear = true;
        imaging.width = 25.6f;
        imaging.angle = ProbeSettings.toAngle(25.6f);
        imaging.pulseRate = 1.0e5f;
        imaging.sampleRate = 5.0e7f;
        imaging.calibration = Calibration.getInstance().convert(1.0f);
        imaging.lineCount = imaging.widthPx = 128;
        imaging.sampleCount = imaging.pointsPerLine = imaging.heightPx = 512;
        for (int i = 0; i < 4; i++) {
            imaging.zoomSamples[i] = 512;
            imaging.zoomDepths[i] = (i + 2) * 10;
            imaging.zoomFactors[i] = i + 3;
            imaging.volumeSteps[i] = 8;
            imaging.depths[i] = imaging.zoomDepths[i];
            imaging.pixelSizes[i] = imaging.zoomDepths[i] / 512f;
            capabilities.prfValues[i] = 2000 + 500 * i;
        }
        capabilities.colorSupported = true;
        capabilities.dopplerSupported = true;
        capabilities.wallFilter = 2;
        capabilities.focusCount = 4;
        for (int i = 0; i < 4; i++) {
            capabilities.focusPositions[i] = 20000 * (i + 1);
        }
        // the colour box and the PW gate the session sends when the link comes up
        bcLineStart = 40;
        bcLineEnd = 87;
        bcStartPoint = 180;
        bcVolume = 120;
        bdLinePos = 64;
        bdStartPoint = 200;
        bdVolume = 20;
        loadPresets("{'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1},"
                + "'Users1':{'gain':60,'zoom':2}}");
    }
}

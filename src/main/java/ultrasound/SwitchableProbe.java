package ultrasound;

/**
 * A probe with two sub-probes, A and B, made by its subclass from the probe's name. One of them is
 * active at a time: selectProbe makes it so and takes its imaging parameters, and the session is
 * the active sub-probe's.
 */
public class SwitchableProbe extends DeviceInfo {

    public DeviceInfo probeA;
    public DeviceInfo probeB;
    public DeviceInfo activeProbe;
    public int activeIndex = 0;

    public SwitchableProbe() {
    }

    public SwitchableProbe(String name) {
        super(name);
    }

    /**
     * 0 selects probe A, any other index probe B. The imaging parameters of this probe become the
     * active sub-probe's own objects, so changes through either reach both.
     */
    public void selectProbe(int index) {
        activeIndex = index;
        activeProbe = index == 0 ? probeA : probeB;
        if (activeProbe == null) {
            return;
        }
        imaging = activeProbe.imaging;
        scanParams = activeProbe.scanParams;
        imagingParams = activeProbe.imagingParams;
        flowParams = activeProbe.flowParams;
    }

    @Override
    public ScanDevice createView() {
        return activeProbe.createView();
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isCustom() {
        return false;
    }

    public boolean isMultiProbe() {
        return false;
    }

    public boolean isDualChannel() {
        return false;
    }

    public boolean isCombined() {
        return false;
    }

    public boolean supportsColor() {
        return false;
    }

    public boolean supportsSplitView() {
        return false;
    }

    public boolean supportsFrameRate() {
        return false;
    }
}

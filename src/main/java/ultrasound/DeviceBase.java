package ultrasound;

/**
 * Base of the B-mode Wi-Fi descriptors (SL-3, SL-2, SS-1): a probe model whose session is the
 * ScanControl of ProbeSettings.
 */
public class DeviceBase extends ProbeSettings {

    public DeviceBase(String name) {
        super(name);
    }
}

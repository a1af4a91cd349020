package ultrasound;

/**
 * Base of the descriptors that say whether the model can be used here; all can unless they say
 * otherwise.
 */
public class BaseSettings extends ProbeSettings {

    public BaseSettings() {
    }

    public BaseSettings(String name) {
        super(name);
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }
}

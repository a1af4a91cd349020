package ultrasound;

/**
 * The transmit modulator of a probe's session. The descriptor makes one (DeviceInfo.getModulator)
 * and the session holds it; nothing is set on it yet.
 */
public class Modulator {
}

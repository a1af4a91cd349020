package ultrasound;

/**
 * Session of the indexed scan modes: a StatusProbe that tracks the probe's run state, level and
 * status bytes from its 0xAB 0xBA status.
 */
public class StateTrackingProbe extends StatusProbe {
}

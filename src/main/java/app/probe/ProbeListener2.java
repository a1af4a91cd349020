/*
 * Callback interface for timestamped byte data, standalone timestamps, coded events, and start and
 * stop notices.
 */
package app.probe;

public interface ProbeListener2 {
    void onData(byte[] data, long timestampNs, int length);

    void onTimestamp(long timestampNs);

    void onEvent(String eventType, int code);

    void onStart();

    void onStop();

}

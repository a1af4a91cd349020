/*
 * Callback contract that delivers a byte array together with a length.
 */
package app.probe;

// Raw-data callback.
public interface ByteDataListener {
    void onData(byte[] data, int len);
}

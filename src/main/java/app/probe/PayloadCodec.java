package app.probe;

/**
 * Two-way byte transform for payloads; implementations define both directions.
 */
public interface PayloadCodec {
    byte[] encode(byte[] data);
    byte[] decode(byte[] data);
}

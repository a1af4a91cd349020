package app.probe;

/**
 * Data sink interface.
 */
public interface DataSink
{
    /** Pushes a data buffer of the given length. */
    void accept(byte[] data, int length);
}

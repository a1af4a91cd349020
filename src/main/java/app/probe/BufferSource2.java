/*
 * Declares reads of two byte buffers and a write of one buffer.
 */
package app.probe;

/**
 * Raw buffer interface.
 */
public interface BufferSource2
{

    byte[] readFirst();

    byte[] readSecond();

    void writeBuffer(byte[] buffer);

}

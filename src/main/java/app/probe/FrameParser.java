/*
 * Splits a byte stream into 525-byte frames and hands each recognized frame to a ByteDataListener.
 * feed appends incoming bytes to buffer. discardUntilSync drops leading bytes up to a 5A A5 FF 00
 * marker. The loop in feed then reads a length from header bytes 4 and 5 and a type from byte 7,
 * passes the frame through outBuffer to emit, and advances. buffer and length are the state these
 * methods share, and reset clears them.
 */
package app.probe;

import java.util.Arrays;

public class FrameParser {
    public byte[] buffer;
    public int length;
    public int offset = 0;
    public int mask = 0xFF;
    /**
     * TYPE_START has no initializer, so it stays 0 unless assigned elsewhere, and frames whose
     * type byte is 0 then count as start frames.
     */
    public static byte TYPE_START;
    public static byte TYPE_DATA = 0x10;
    public static byte TYPE_END = 0x11;
    public static final int BUFFER_SIZE = 672000;
    public byte curType, lastType;
    public int pending;

    public byte[] outBuffer;
    public int outLength = 0;
    public ByteDataListener listener;

    public FrameParser() {
        buffer = new byte[BUFFER_SIZE];
        length = 0;
        outBuffer = new byte[BUFFER_SIZE];
        outLength = 0;
    }

    public void discardUntilSync() {
        // This tests the array's capacity, not the bytes held, so after the constructor it never
        // returns early.
        if (buffer.length <= 525)
            return;
        // drop bytes before the 5A A5 FF 00 sync marker; keep all if none is found
        int i = 0;
        while (true) {
            // The scan stops 525 bytes short of length, so a marker is only taken where a whole
            // frame could follow it; with 525 or fewer bytes held, nothing is dropped.
            if (i >= length - 525) {
                i = 0;
                break;
            }
            if (buffer[i] == 0x5A && buffer[i + 1] == (byte) 0xA5 && buffer[i + 2] == (byte) 0xFF && buffer[i + 3] == 0) {
                break;
            }
            i++;
        }
        if (i > 0) {
            System.arraycopy(buffer, i, buffer, 0, length - i);
            length -= i;
        }
    }

    public void emit(byte[] jobs) {
        synchronized (this) {
            // The listener is read into a local and called while this object's monitor is held, so
            // the callback runs under that lock and always receives offset 0.
            ByteDataListener e = listener;
            if (e == null) return;
            e.onData(jobs, 0);
        }
    }

    public void feed(byte[] data) {
        if (buffer == null)
            buffer = new byte[BUFFER_SIZE];

        // When the new bytes would not fit, everything already buffered is dropped and writing
        // restarts at index 0.
        if (length + data.length > buffer.length) {
            length = 0;
        }
        // If one call brings more bytes than the buffer can hold, only the last buffer.length
        // bytes are kept.
        int n = Math.min(data.length, buffer.length);
        System.arraycopy(data, data.length - n, buffer, length, n);
        length += n;
        discardUntilSync();

        do {
            if (length < 525) break;
            byte[] chunk = Arrays.copyOf(buffer, 525);
            byte type = chunk[7];
            // The size is big-endian in bytes 4 and 5; for example 0x02 0x0D gives 2 × 256 + 13 =
            // 525.
            int size = (chunk[4] & 0xff) << 8 | chunk[5] & 0xff;
            // A zero size cannot advance the stream, so one byte is skipped and the scan looks for
            // the next marker.
            if (size <= 0) {
                System.arraycopy(buffer, 1, buffer, 0, length - 1);
                length -= 1;
                discardUntilSync();
                continue;
            }
            // The declared frame is not complete yet, so the loop waits for the next feed call.
            if (size > length) break;
            if (size > 0 && (type == TYPE_START || type == TYPE_DATA || type == TYPE_END)) {
                if (outBuffer == null) {
                    outBuffer = new byte[BUFFER_SIZE];
                }
                // outLength is 0 on every pass, because each matching type below resets it, so
                // each emitted array is exactly this one 525-byte chunk.
                System.arraycopy(chunk, 0, outBuffer, outLength, chunk.length);
                outLength += chunk.length;
            }
            if (type == TYPE_START) {
                if (outBuffer != null)
                    emit(Arrays.copyOf(outBuffer, outLength));
                outLength = 0;
            } else if (type == TYPE_DATA) {
                if (outBuffer != null)
                    emit(Arrays.copyOf(outBuffer, outLength));
                outLength = 0;
            } else if (type == TYPE_END) {
                if (outBuffer != null)
                    emit(Arrays.copyOf(outBuffer, outLength));
                outLength = 0;
            }
            // The loop advances by the declared size, not by 525, so a size below 525 leaves the
            // rest of the copied chunk in the buffer to be scanned again.
            System.arraycopy(buffer, size, buffer, 0, length - size);
            length -= size;
            discardUntilSync();
        } while (true);

    }

    public void setListener(ByteDataListener listener) {
        this.listener = listener;
    }

    public void close() {
    }

    public void flush() {
    }

    public void reset() {
        // feed reallocates buffer, and the loop reallocates outBuffer, before either is used
        // again.
        buffer = null;
        length = 0;
        outBuffer = null;
        lastType = 0;
        pending = 0;
    }

}

/*
 * Reassembles a byte stream into frames. write appends incoming bytes, seekSync discards
 * everything before an eight-byte sync pattern, and each 525-byte packet that starts with such a
 * pattern moves into outBuffer. A packet whose byte 8 is 255 closes the frame gathered so far, and
 * that frame goes to the sink as a new array. A frame is therefore delivered only when the first
 * packet of the next frame arrives.
 */
package ultrasound;

public class FrameBuffer {
    public static final int MAX_VALUE = 255;
    public static final int MIN_VALUE = 0;
    public FrameSink sink;

    public interface FrameSink {
        void accept(byte[] frame);
    }

    public static final int BUFFER_SIZE = 672000;
    public byte[] buffer = new byte[672000];
    public int bufferLength = 0;
    public int frameCount;
    public int frameIndex;
    public int frameOffset;
    public byte[] outBuffer = new byte[672000];
    public int outLength = 0;

    // drops bytes before the next sync pattern; true if one was found
    public final boolean seekSync() {
        // Fewer than 8 bytes cannot hold a pattern. When no pattern is found, start returns to 0
        // and nothing is dropped, so the bytes wait for the next write.
        int length = this.bufferLength;
        int target = 0;
        if (length < 8) {
            return false;
        }
        boolean found = false;
        int start = 0;
        while (true) {
            if (start > this.bufferLength - 8) {
                start = 0;
                break;
            }
            byte[] data = this.buffer;
            found = data[start] == 90 && data[start + 1] == -91 && data[start + 2] == -1 && data[start + 3] == 0 && data[start + 4] == 90 && data[start + 5] == -91 && data[start + 6] == -1 && data[start + 7] == 0;
            if (found) {
                break;
            }
            start++;
        }
        if (start > 0) {
            int remaining = this.bufferLength - start;
            this.bufferLength = remaining;
            if (remaining > 0) {
                while (target < this.bufferLength) {
                    byte[] data = this.buffer;
                    data[target] = data[target + start];
                    target++;
                }
            }
        }
        return found;
    }

    public final void deliver(byte[] frame) {
        // With no sink set, the frame is dropped.
        FrameSink frameSink = this.sink;
        if (frameSink != null) {
            frameSink.accept(frame);
        }
    }

    public void write(byte[] chunk) {
        int count = chunk.length;
        int from = 0;
        // A chunk larger than the whole buffer keeps only its last 672000 bytes.
        if (count > this.buffer.length) {
            from = count - this.buffer.length;
            count = this.buffer.length;
        }
        // keep only the newest bytes when the chunk does not fit
        int overflow = this.bufferLength + count - this.buffer.length;
        if (overflow > 0) {
            this.bufferLength -= overflow;
            System.arraycopy(this.buffer, overflow, this.buffer, 0, this.bufferLength);
        }
        System.arraycopy(chunk, from, this.buffer, this.bufferLength, count);
        this.bufferLength += count;
        // Stops when no pattern is found or fewer than 525 bytes follow it, leaving the partial
        // packet for a later write.
        while (seekSync() && this.bufferLength >= 525) {
            // a marker byte of 255 starts a new frame
            if ((this.buffer[8] & 255) == MAX_VALUE) {
                int length = this.outLength;
                if (length > 0) {
                    byte[] frame = new byte[length];
                    System.arraycopy(this.outBuffer, 0, frame, 0, length);
                    deliver(frame);
                }
                this.outLength = 0;
            }
            // 672000 bytes hold 1280 packets; a frame with no closing marker by then is discarded
            // and gathering starts again.
            if (this.outLength + 525 > this.outBuffer.length) {
                this.outLength = 0;
            }
            System.arraycopy(this.buffer, 0, this.outBuffer, this.outLength, 525);
            this.outLength += 525;
            int previousLength = this.bufferLength;
            this.bufferLength = previousLength - 525;
            if (previousLength - 525 <= 0) {
                continue;
            } else {
                // Shifts the rest down so that the next packet's sync can be found at position 0.
                for (int i = 0; i < this.bufferLength; i++) {
                    byte[] data = this.buffer;
                    data[i] = data[i + 525];
                }
            }
        }
    }

    /**
     * Both buffers become null, so write must not be called afterwards.
     */
    public void release() {
        this.buffer = null;
        this.outBuffer = null;
        this.frameCount = 0;
        this.frameOffset = 0;
    }
}

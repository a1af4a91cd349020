/*
 * Runs the device's modes 5, 6 and 7 on top of SessionFactory, both to the probe and from it.
 * Setters fill two register blocks: header holds the colour box and params holds the mode-7 gate.
 * Each setter also copies its value into CameraState and sets a dirty flag. buildPacket adds a
 * checksummed 32-byte header packet and a 16-byte gate packet to the base packet, but only on
 * ticks divisible by 10 and only while the matching flag is set. onFrameReceived parses incoming
 * frames, filters and interpolates the colour or power samples or splits the PW spectrum and
 * audio, adds the B-mode image and posts the message. onStateChanged replays the saved settings
 * after a connection so both blocks are sent again.
 */
package ultrasound;

import imaging.ImageCodec;
import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorParams extends SessionFactory {

    /**
     * Values of subMode. setMode writes 0 for modes 0 and 1, 2 for modes 5 and 6, and 3 for mode
     * 7; injectModeBits puts the same codes into the outgoing packet.
     */
    public static final int SUB_MODE_NONE = 0;
    public static final int SUB_MODE_COLOR = 2;
    public static final int SUB_MODE_DOPPLER = 3;

    /**
     * Colour-box registers sent by buildHeaderPacket. Every setter that changes them also sets
     * headerDirty, so the next send tick carries the change.
     */
    public ColorParams.RegisterBlock header = new ColorParams.RegisterBlock();
    /**
     * Gate registers sent by buildBdPacket under paramsDirty. The angle field is never sent and
     * only reaches PwData.
     */
    public ColorParams.ExtraBlock params = new ColorParams.ExtraBlock();
    /**
     * Set by each header setter and cleared only when buildHeaderPacket emits a packet. Several
     * changes between send ticks therefore go out together in one packet.
     */
    public boolean headerDirty;
    public boolean paramsDirty;
    public int subMode;
    /**
     * Set to 0 in mode 5 and 1 in mode 6; setMode passes it straight to setDynamicLevel.
     */
    public int subIndex;
    /**
     * History frames: mergeDarkestWithPrevious reads and replaces previousFrameA in mode 5, and
     * mergeBrightestWithPrevious does the same with previousFrameB in mode 6. Each is null until
     * its first frame.
     */
    public byte[] previousFrameA = null;
    public byte[] previousFrameB = null;
    public static final int MODE_DATA_7 = 7;
    public static final int STATE_ON = 1;
    public static final int MODE_DATA_5 = 5;
    public static final int MODE_DATA_6 = 6;
    public static final int STATE_OFF = 0;

    /**
     * Persistence for unsigned frames. At each even column from start to end in the first rows
     * rows (index row*stride+column), a brighter new sample replaces the old one; otherwise the
     * result is the sum of both halves, so bright echoes fade over several frames. Example:
     * current 100 and previous 200 give 50+100 = 150. Bytes the loops skip stay zero in the merged
     * array.
     */
    public byte[] mergeBrightestWithPrevious(byte[] frame, int rows, int stride, int start, int end) {
        // With no previous frame of the same length, the input array itself becomes the reference
        // and is returned unchanged.
        if (this.previousFrameB != null && this.previousFrameB.length == frame.length) {
            byte[] merged = new byte[frame.length];

            for(int row = 0; row < rows; ++row) {
                for(int column = start; column <= end; column += 2) {
                    int index = row * stride + column;
                    byte current = frame[index];
                    byte previous = this.previousFrameB[index];
                    if ((current & 255) > (previous & 255)) {
                        merged[index] = current;
                    } else {
                        merged[index] = (byte)((current & 255) / 2 + (previous & 255) / 2);
                    }
                }
            }

            // The merged result, not the raw input, becomes the next reference, so the decay
            // compounds from frame to frame.
            this.previousFrameB = merged;
            return merged;
        } else {
            this.previousFrameB = frame;
            return frame;
        }
    }

    @Override
    public void setMode(int newMode) {
        CameraState state = this.device;
        switch(newMode) {
            case MODE_DATA_7:
                this.mode = newMode;
                this.subMode = 3;
                if(!state.capabilities.dopplerSupported) {
                    this.setRunning(false);
                }
                break;
            default:
                break;
            case MODE_DATA_5:
                this.mode = newMode;
                this.subMode = 2;
                this.subIndex = 0;
                if(!state.capabilities.colorSupported) {
                    this.setRunning(false);
                }

                this.setDynamicLevel(this.subIndex);
                break;
            case MODE_DATA_6:
                this.mode = newMode;
                this.subMode = 2;
                this.subIndex = 1;
                if(!state.capabilities.colorSupported) {
                    this.setRunning(false);
                }

                this.setDynamicLevel(this.subIndex);
                break;
            case 0:
                this.mode = newMode;
                this.subMode = 0;
                break;
            case 1:
                this.mode = newMode;
                this.subMode = 0;
        }

    }

    public int getRegisterE() {
        return this.header.registerE & 255;
    }

    public int getBcGain() {
        return this.header.bcGain & 255;
    }

    public int getLastTableValue() {
        return this.header.tableValues[15] & 255;
    }

    public int getFirstTableValue() {
        return this.header.tableValues[0] & 255;
    }

    public int[] getTableValues() {
        int[] values = new int[16];

        for(int i = 0; i < 16; ++i) {
            values[i] = this.header.tableValues[i] & 255;
        }

        return values;
    }

    public int getDynamicLevel() {
        return this.header.dynamicLevel;
    }

    /**
     * Reverses the lineStart encoding in setBcStartVolume. Start 100 is stored as 48 and read back
     * as (48+2)*2 = 100; an odd start comes back one lower.
     */
    public int getLineStart() {
        return ((this.header.lineStart & 255) + 2) * 2;
    }

    public int getSteerIndex() {
        return this.steerToIndex(this.header.steerCode);
    }

    /**
     * Reverses the lineSpan encoding: volume 60 is stored as 34 and read back as (34-4)*2 = 60.
     */
    public int getLineSpan() {
        return ((this.header.lineSpan & 255) - 4) * 2;
    }

    public int getAngle() {
        return this.params.angle;
    }

    public int getBdFocusPos() {
        return this.params.focusPos & 255;
    }

    @Override
    public byte[] injectModeBits(int tick) {
        byte[] packet = super.injectModeBits(tick);
        if (packet != null && packet.length >= 4) {
            byte modeBits;
            switch(this.mode) {
                case MODE_DATA_5:           // 5
                case 6:
                    modeBits = 2;
                    break;
                case 7:
                    modeBits = 3;
                    break;
                default:
                    modeBits = 0;
            }

            packet[2] = (byte)(packet[2] | modeBits << 2);
        }

        return packet;
    }

    public int getBdGain() {
        return this.params.gain & 255;
    }

    public int getBdLinePos() {
        return this.params.linePos & 255;
    }

    /**
     * startOffset holds start/2, so this returns the even start point; 101 is stored as 50 and
     * comes back as 100.
     */
    public int getBdStartOffset() {
        return (this.params.startOffset & 255) * 2;
    }

    public int getBdSteerIndex() {
        return this.steerToIndex(this.params.steerIndex);
    }

    public int getBdVolume() {
        return this.params.volume & 255;
    }

    /**
     * Rounds the raw volume to the nearest whole number of depth-dependent steps. Volume 100 with
     * step 8 gives (100+4)/8 = 13. A zero step in volumeSteps would throw ArithmeticException.
     */
    public int getBdScale() {
        int volume = this.params.volume & 255;
        int depthIndex = this.getDepthIndex();
        int step = this.device.imaging.volumeSteps[depthIndex];
        return (volume + step / 2) / step;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Expands the 16 stored rows to one row for every line from lines[0] to lines[15]. The lines
     * table must be ascending, which setLineRange guarantees. Only even points from first to last
     * are blended; other points keep whatever the reused row buffer last held.
     */
    public byte[] interpolateRows(byte[] data, int[] lines, int start, int end) {
        int first = start / 2 * 2;
        int last = end / 2 * 2;

        int firstLine = lines[0];
        int lastLine = lines[15];
        // A span of 16 or fewer lines means each line already has its own stored row, so an
        // unchanged copy is returned.
        if(lastLine - firstLine + 1 <= 16) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            return copy;
        } else {
            int lower = 0;
            int upper = 1;
            int width = this.device.imaging.pointsPerLine;
            byte[] row = new byte[width];
            byte[] result = new byte[(lastLine - firstLine + 1) * width];

            // lower and upper index the two table entries that bracket line. They advance only
            // when line reaches lines[upper], and that row is then copied directly.
            for(int line = firstLine; line <= lastLine; ++line) {
                int lowerLine = lines[lower];
                if(line == lowerLine) {
                    System.arraycopy(data, lower * width, row, 0, width);
                } else {
                    int upperLine = lines[upper];
                    if(line == upperLine) {
                        System.arraycopy(data, upper * width, row, 0, width);
                        ++lower;
                        ++upper;
                    } else {
                        float lowerWeight = (float)(upperLine - line) / (float)(upperLine - lowerLine);
                        float upperWeight = 1.0F - lowerWeight;

                        for(int point = first; point <= last; point += 2) {
                            float lowerValue = (float)data[point + lower * width] * lowerWeight;
                            int upperRaw = data[point + upper * width];
                            float upperValue = (float)upperRaw * upperWeight;
                            // For signed samples, values of the same sign are summed and truncated
                            // toward zero. Values of opposite sign are not mixed: the larger
                            // weighted magnitude wins, so 40 and -20 at weights 3/4 and 1/4 give
                            // 30 rather than 25.
                            if(lowerValue > 0.0F && upperValue > 0.0F || lowerValue < 0.0F && upperValue < 0.0F) {
                                row[point] = (byte)((int)(lowerValue + upperValue));
                            } else if(Math.abs(lowerValue) > Math.abs(upperValue)) {
                                row[point] = (byte)((int)lowerValue);
                            } else {
                                row[point] = (byte)((int)upperValue);
                            }
                        }
                    }
                }

                // odd points take the value of their even neighbours
                for(int point = first + 1; point <= last; point += 2) {
                    byte left = row[point - 1];
                    int right = row[point + 1];
                    // Uses the same sign rule as the even points. Since last is even, point stops
                    // at last-1, so point+1 never goes past last.
                    if(left > 0 && right > 0 || left < 0 && right < 0) {
                        row[point] = (byte)((left + right) / 2);
                    } else if(Math.abs(left) > Math.abs(right)) {
                        row[point] = left;
                    } else {
                        row[point] = (byte)right;
                    }
                }

                System.arraycopy(row, 0, result, (line - firstLine) * width, width);
            }

            return result;
        }
    }
   
    /**
     * Unsigned version of interpolateRows, with the same table walk and the same copy shortcut for
     * 16 or fewer lines. Samples are always blended by plain weighted sum, and odd points are the
     * plain mean of their two even neighbours.
     */
    public byte[] interpolateRowsSmooth(byte[] data, int[] lines, int start, int end) {
        int first = start / 2 * 2;
        int last = end / 2 * 2;

        int firstLine = lines[0];
        int lastLine = lines[15];
        if(lastLine - firstLine + 1 <= 16) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            return copy;
        } else {
            int lower = 0;
            int upper = 1;
            int width = this.device.imaging.pointsPerLine;
            byte[] row = new byte[width];
            byte[] result = new byte[(lastLine - firstLine + 1) * width];

            for(int line = firstLine; line <= lastLine; ++line) {
                int lowerLine = lines[lower];
                if(line == lowerLine) {
                    System.arraycopy(data, lower * width, row, 0, width);
                } else {
                    int upperLine = lines[upper];
                    if(line == upperLine) {
                        System.arraycopy(data, upper * width, row, 0, width);
                        ++lower;
                        ++upper;
                    } else {
                        float lowerWeight = (float)(upperLine - line) / (float)(upperLine - lowerLine);
                        float upperWeight = 1.0F - lowerWeight;

                        for(int point = first; point <= last; point += 2) {
                            int lowerValue = data[point + lower * width] & 255;
                            int upperValue = data[point + upper * width] & 255;
                            // Example: 200 below and 100 above at weights 3/4 and 1/4 give 175,
                            // truncated.
                            int blended = (int)((float)lowerValue * lowerWeight + (float)upperValue * upperWeight);
                            row[point] = (byte)(blended & 255);
                        }
                    }
                }

                for(int point = first + 1; point <= last; point += 2) {
                    int left = row[point - 1] & 255;
                    int right = row[point + 1] & 255;
                    left = (left + right) / 2;
                    row[point] = (byte)left;
                }

                System.arraycopy(row, 0, result, (line - firstLine) * width, width);
            }

            return result;
        }
    }

    public byte[] buildHeaderPacket(int tick) {
        // Returns null unless the tick is divisible by 10 and a setter has marked the header
        // dirty.
        if(tick % 10 != 0) {
            return null;
        } else if(!this.headerDirty) {
            return null;
        } else {
            // The flag is cleared before the packet is built, so a change made after this call
            // waits for the next send tick.
            this.headerDirty = false;
            byte[] packet = new byte[32];
            int offset = 0;
            // A fixed two-byte prefix comes first, then the eight register bytes at positions 2–9.
            // The spare array is not sent.
            packet[offset++] = 88;
            packet[offset++] = -123;
            packet[offset++] = this.header.flagA;
            packet[offset++] = this.header.flagB;
            packet[offset++] = this.header.lineStart;
            packet[offset++] = this.header.lineSpan;
            packet[offset++] = this.header.registerE;
            packet[offset++] = this.header.steerCode;
            packet[offset++] = this.header.dynamicLevel;
            packet[offset++] = this.header.bcGain;

            // Zeroes bytes 10–14; offset ends at 15, the checksum slot.
            for(; offset <= 14; ++offset) {
                packet[offset] = 0;
            }

            int sum = 0;

            // packet[15] is still zero here, so the sum covers only the prefix and the registers.
            // Example: if the sum's low byte is 0x34, the checksum is 0xCC, because 0x34+0xCC =
            // 0x100.
            for(int i = 0; i <= 15; ++i) {
                sum += packet[i] & 255;
            }

            // checksum: the first 16 bytes add up to zero
            packet[offset] = (byte)(0 - (sum & 255) & 255);

            // The 16 line-table entries fill bytes 16–31, outside the checksum.
            for(int i = 0; i < 16; ++i) {
                packet[i + 16] = this.header.tableValues[i];
            }

            return packet;
        }
    }

    /**
     * Follows the same send rule as the header packet, but gated by paramsDirty.
     */
    public byte[] buildBdPacket(int tick) {
        if(tick % 10 != 0) {
            return null;
        } else if(!this.paramsDirty) {
            return null;
        } else {
            this.paramsDirty = false;
            byte[] packet = new byte[16];
            int offset = 0;
            // Two prefix bytes come first, then the nine gate registers at positions 2–10. spare
            // and angle are not sent.
            packet[offset++] = 89;
            packet[offset++] = -107;
            packet[offset++] = this.params.flagA;
            packet[offset++] = this.params.flagB;
            packet[offset++] = this.params.linePos;
            packet[offset++] = this.params.steerIndex;
            packet[offset++] = this.params.startOffset;
            packet[offset++] = this.params.volume;
            packet[offset++] = this.params.dynamicRange;
            packet[offset++] = this.params.focusPos;
            packet[offset++] = this.params.gain;

            // Zeroes bytes 11–14, leaving offset at 15 for the checksum over bytes 0–14.
            for(; offset <= 14; ++offset) {
                packet[offset] = 0;
            }

            int sum = 0;

            for(int i = 0; i <= 15; ++i) {
                sum += packet[i] & 255;
            }

            // checksum: the 16 bytes add up to zero
            packet[offset] = (byte)(0 - (sum & 255) & 255);
            return packet;
        }
    }

    /**
     * Runs two passes of a 3×3 median over even columns. Each pass reads source, a snapshot of the
     * previous pass, so writes never feed neighbours within the same pass. Neighbours are the
     * same-parity columns at column±2 that lie inside start..end, in rows 0..rows-1, so at most
     * nine samples are filled. Output rows are always 0–15; rows only bounds the neighbours.
     */
    public byte[] medianFilterBytes(byte[] data, int rows, int start, int end) {
        byte[] result = new byte[data.length];
        byte[] source = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        int width = this.device.imaging.pointsPerLine;

        for(int iteration = 0; iteration < 2; ++iteration) {
            System.arraycopy(result, 0, source, 0, data.length);

            for(int row = 0; row < 16; ++row) {
                for(int column = start; column <= end; column += 2) {
                    byte[] samples = new byte[49];
                    int count = 0;
                    int negatives = 0;

                    for(int neighbourRow = row - 1; neighbourRow <= row + 1; ++neighbourRow) {
                        if(neighbourRow >= 0 && neighbourRow < rows) {
                            for(int neighbourColumn = column - 2; neighbourColumn <= column + 2; neighbourColumn += 2) {
                                if(neighbourColumn >= start && neighbourColumn <= end) {
                                    samples[count] = source[neighbourRow * width + neighbourColumn];
                                    if(samples[count] < 0) {
                                        ++negatives;
                                    }

                                    ++count;
                                }
                            }
                        }
                    }

                    int pass = 0;

                    int index;
                    byte swap;
                    // Bubble-sorts the samples ascending as signed bytes, so the negatives end up
                    // at indexes 0 to negatives-1.
                    for(byte sorted = 0; pass < count - 1; ++sorted) {
                        index = 0;

                        while(true) {
                            if(index >= count - sorted - 1) {
                                ++pass;
                                break;
                            }

                            if(samples[index] > samples[index + 1]) {
                                swap = samples[index];
                                samples[index] = samples[index + 1];
                                samples[index + 1] = swap;
                            }

                            ++index;
                        }
                    }

                    // median within the group of the dominant sign
                    if(negatives >= count / 2) {
                        // Example: with 9 samples and 4 negatives, 4 >= 4 picks index 2, the
                        // middle negative. With 3 negatives it picks index 3+6/2 = 6, the middle
                        // of the non-negatives.
                        index = negatives / 2;
                        swap = samples[index];
                        result[row * width + column] = swap;
                    } else {
                        index = negatives + (count - negatives) / 2;
                        swap = samples[index];
                        result[row * width + column] = swap;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the same two-pass neighbourhood as medianFilterBytes, but sorts samples as unsigned and
     * takes the plain middle; nine samples give index 4.
     */
    public byte[] medianFilterUnsigned(byte[] data, int rows, int start, int end) {
        byte[] result = new byte[data.length];
        byte[] source = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        int width = this.device.imaging.pointsPerLine;

        for(int iteration = 0; iteration < 2; ++iteration) {
            System.arraycopy(result, 0, source, 0, data.length);

            for(int row = 0; row < 16; ++row) {
                for(int column = start; column <= end; column += 2) {
                    int[] samples = new int[49];
                    int count = 0;

                    for(int neighbourRow = row - 1; neighbourRow <= row + 1; ++neighbourRow) {
                        if(neighbourRow >= 0 && neighbourRow < rows) {
                            for(int neighbourColumn = column - 2; neighbourColumn <= column + 2; neighbourColumn += 2) {
                                if(neighbourColumn >= start && neighbourColumn <= end) {
                                    samples[count] = source[neighbourRow * width + neighbourColumn] & 255;
                                    ++count;
                                }
                            }
                        }
                    }

                    int pass = 0;

                    int index;
                    int swap;
                    for(byte sorted = 0; pass < count - 1; ++sorted) {
                        index = 0;

                        while(true) {
                            if(index >= count - sorted - 1) {
                                ++pass;
                                break;
                            }

                            if(samples[index] > samples[index + 1]) {
                                swap = samples[index];
                                samples[index] = samples[index + 1];
                                samples[index + 1] = swap;
                            }

                            ++index;
                        }
                    }

                    swap = count / 2;
                    index = samples[swap] & 255;
                    result[row * width + column] = (byte)index;
                }
            }
        }

        return result;
    }

    /**
     * Treats the first 4096 bytes as 8 rows of 512. Shorter input makes System.arraycopy throw
     * IndexOutOfBoundsException. Kept rows stay in their original order, and the result length is
     * a multiple of 512; it is zero when every row holds only -1 in bytes 8–23.
     */
    public byte[] compactRows(byte[] data) {
        if(data == null) {
            return null;
        } else {
            byte[] source = new byte[4096];
            System.arraycopy(data, 0, source, 0, 4096);
            byte[] compacted = new byte[4096];
            int count = 0;

            // keep only the 512-byte rows that hold a value other than -1 in bytes 8..23
            for(int row = 0; row < 8; ++row) {
                for(int column = 8; column < 24; ++column) {
                    if(source[row * 512 + column] != -1) {
                        System.arraycopy(source, row * 512, compacted, count * 512, 512);
                        ++count;
                        break;
                    }
                }
            }

            int length = count * 512;
            byte[] result = new byte[length];
            System.arraycopy(compacted, 0, result, 0, length);
            return result;
        }
    }

    /**
     * Maps the centre of a gate to the closest entry in focusPositions, where target = (start +
     * volume/2) * 780000 / maxGain(depth). If getMaxGain returned 7800, start 100 and volume 40
     * would give target 12000. On a tie the earlier index wins. If focusCount is 0, or every
     * distance is at least 100000, the result is 0.
     */
    public int findNearestIndex(int start, int volume) {
        int depthIndex = this.getDepthIndex();
        float scale = 780000.0F;
        float unit = scale / this.device.imaging.getMaxGain(depthIndex);
        float target = (float)(start + volume / 2) * unit;
        int count = this.state().capabilities.focusCount;
        float bestDistance = 100000.0F;
        int bestIndex = 0;

        for(int i = 0; i < count; ++i) {
            float distance = this.state().capabilities.focusPositions[i] - target;
            if(distance < 0.0F) {
                distance = -distance;
            }

            if(distance < bestDistance) {
                bestIndex = i;
                bestDistance = distance;
            }
        }

        return bestIndex;
    }

    /**
     * Writes register byte 6 and mirrors it into state. setBcStartVolume stores its nearest focus
     * index here, and onFrameReceived passes the value to getFocusPosition.
     */
    public void setGainStart(int value) {
        this.header.registerE = (byte)(value & 255);
        this.headerDirty = true;
        this.state().setBcGainStart(value);
    }

    public void setBcGainRaw(int value) {
        this.header.bcGain = (byte)(value & 255);
        this.headerDirty = true;
        this.state().setBcGain(value);
    }

    /**
     * Returns silently, changing nothing, when start is negative, end is past the last line, or
     * the range is outside 16–64 lines. Otherwise it fills 16 evenly spaced lines, rounded half
     * up; for 0..29 the step is 29/15 ≈ 1.933, so entry 1 becomes 2, entry 7 becomes 14 and entry
     * 14 becomes 27. Since the step is at least 1, the entries strictly increase, which
     * interpolateRows depends on.
     */
    public void setLineRange(int start, int end) {
        if(start >= 0 && end <= this.device.imaging.lineCount - 1) {
            int span = end - start;
            int lines = span + 1;
            if(lines >= 16 && lines <= 64) {
                this.header.tableValues[0] = (byte)(start & 255);
                this.header.tableValues[15] = (byte)(end & 255);
                float step = (float)span / 15.0F;

                for(int i = 1; i <= 14; ++i) {
                    this.header.tableValues[i] = (byte)(((int)((double)((float)start + (float)i * step) + 0.5)) & 255);
                }

                this.headerDirty = true;
                this.state().setBcLineStart(start);
                this.state().setBcLineEnd(end);
            }
        }
    }

    public void setDynamicLevel(int level) {
        this.header.dynamicLevel = (byte)level;
        this.headerDirty = true;
    }

    /**
     * Start is clamped into 20..pointsPerLine-17, but volume is not clamped. The whole call is
     * ignored when volume exceeds a third of the line or when the box would end within 16 points
     * of the line's end. Example with 512 points: start 10 becomes 20, and volume 100 gives
     * lineStart 8 and lineSpan 54.
     */
    public void setBcStartVolume(int start, int volume) {
        if(start < 20) {
            start = 20;
        } else if(start >= this.device.imaging.pointsPerLine - 16) {
            start = this.device.imaging.pointsPerLine - 17;
        }

        if(volume <= this.device.imaging.pointsPerLine / 3 && start + volume < this.device.imaging.pointsPerLine - 16) {
            ColorParams.RegisterBlock block = this.header;
            block.lineStart = (byte)(start / 2 - 2 & 255);
            block.lineSpan = (byte)(volume / 2 + 4 & 255);
            this.headerDirty = true;
            // The focus index nearest the box centre goes into registerE through setGainStart,
            // which also updates state.
            int index = this.findNearestIndex(start, volume);
            this.setGainStart(index);
            this.state().setBcStartPoint(start);
            this.state().setBcVolume(volume);
        }

    }

    /**
     * Only the sign of steer survives. toSteerCode maps negative to 0, positive to 1 and zero to
     * 2, and steerToIndex reads these back as -7, 7 and 0, so -3 returns as -7. State keeps the
     * value as given, or 0 when steering is unsupported.
     */
    public void setSteer(int steer) {
        if(!this.device.supportsSteer()) {
            steer = 0;
        }

        this.header.steerCode = this.toSteerCode(steer);
        this.headerDirty = true;
        this.state().setBcSteer(steer);
    }

    /**
     * Sets no dirty flag and goes into no packet; the angle only reaches PwData.angle.
     */
    public void setAngle(int angle) {
        this.params.angle = angle;
        this.state().setBdAngle(angle);
    }

    @Override
    public boolean isActive() {
        CameraState state = this.device;
        switch(this.mode) {
            case MODE_DATA_5:   // 5
            case MODE_DATA_6:   // 6
                return state.capabilities.colorSupported;
            case 7:
                return state.capabilities.dopplerSupported;
            default:
                return true;
        }
    }

    public void setBdDynamicRange(int value) {
        this.params.dynamicRange = (byte)(value & 255);
        this.paramsDirty = true;
        this.state().setBdDynamicRange(value);
    }

    public void setBdFocusPos(int value) {
        this.params.focusPos = (byte)(value & 255);
        this.paramsDirty = true;
        this.state().setBdFocusPos(value);
    }

    @Override
    public void applyJson(JSONObject json) {
        if(json != null) {
            try {
                int value;
                int second;
                if(!json.isNull("bc_gain")) {
                    value = Integer.parseInt(json.getString("bc_gain"));
                    this.setBcGainRaw(value);
                }

                if(!json.isNull("COLOR_BC_LINE_START") && !json.isNull("COLOR_BC_LINE_END")) {
                    value = Integer.parseInt(json.getString("COLOR_BC_LINE_START"));
                    second = Integer.parseInt(json.getString("COLOR_BC_LINE_END"));
                    this.setLineRange(value, second);
                }

                if(!json.isNull("COLOR_BC_STEER")) {
                    value = Integer.parseInt(json.getString("COLOR_BC_STEER"));
                    this.setSteer(value);
                }

                if(!json.isNull("COLOR_BC_VOLUME") && !json.isNull("COLOR_BC_START_POINT")) {
                    value = Integer.parseInt(json.getString("COLOR_BC_VOLUME"));
                    second = Integer.parseInt(json.getString("COLOR_BC_START_POINT"));
                    // The argument order is start then volume, the reverse of the order the two
                    // keys are read.
                    this.setBcStartVolume(second, value);
                }

                if(!json.isNull("COLOR_BD_STEER_INDEX")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_STEER_INDEX"));
                    this.setBdSteer(value);
                }

                if(!json.isNull("COLOR_BD_START_POINT") && !json.isNull("COLOR_BD_VOLUME")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_START_POINT"));
                    second = Integer.parseInt(json.getString("COLOR_BD_VOLUME"));
                    this.setBdStartVolume(value, second);
                }

                if(!json.isNull("COLOR_BD_LINE_POS")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_LINE_POS"));
                    this.setBdLinePos(value);
                }

                if(!json.isNull("COLOR_BD_GAIN")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_GAIN"));
                    this.setBdGain(value);
                }

                if(!json.isNull("COLOR_BD_ANGLE")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_ANGLE"));
                    this.setAngle(value);
                }

                if(!json.isNull("COLOR_BD_DYNAMIC_RANGE")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_DYNAMIC_RANGE"));
                    this.setBdDynamicRange(value);
                }

                if(!json.isNull("COLOR_BD_FOCUS_POS")) {
                    value = Integer.parseInt(json.getString("COLOR_BD_FOCUS_POS"));
                    this.setBdFocusPos(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            super.applyJson(json);
        }

    }

    public void setBdGain(int value) {
        this.params.gain = (byte)(value & 255);
        this.paramsDirty = true;
        this.state().setBdGain(value);
    }

    /**
     * A line outside 0..lineCount-1 is ignored with no change.
     */
    public void setBdLinePos(int line) {
        if(line >= 0 && line < this.device.imaging.lineCount) {
            this.params.linePos = (byte)(line & 255);
            this.paramsDirty = true;
            this.state().setBdLinePos(line);
        }
    }

    /**
     * Unlike setBcStartVolume, both values are clamped and the call always applies: start to
     * 20..pointsPerLine-17 and volume to 16..255.
     */
    public void setBdStartVolume(int start, int volume) {
        if(start < 20) {
            start = 20;
        } else if(start > this.device.imaging.pointsPerLine - 17) {
            start = this.device.imaging.pointsPerLine - 17;
        }

        if(volume > 255) {
            volume = 255;
        } else if(volume < 16) {
            volume = 16;
        }

        this.params.startOffset = (byte)((start / 2) & 255);
        this.params.volume = (byte)(volume & 255);
        this.paramsDirty = true;
        // Must follow the volume store, because getBdScale reads params.volume; the focus is then
        // chosen for the new gate.
        int index = this.findNearestIndex(start, this.getBdScale());
        this.setBdFocusPos(index);
        this.state().setBdStartPoint(start);
        this.state().setBdVolume(volume);
    }

    @Override
    public int getMode() {
        return this.mode;
    }

    public void setBdSteer(int steer) {
        if(!this.device.supportsSteer()) {
            steer = 0;
        }

        this.params.steerIndex = this.toSteerCode(steer);
        this.paramsDirty = true;
        this.state().setBdSteer(steer);
    }

    /**
     * Three-way sign code, read back by steerToIndex.
     */
    public byte toSteerCode(int steer) {
        if(steer < 0) {
            return 0;
        } else {
            return (byte)(steer > 0?1:2);
        }
    }

    public int steerToIndex(byte code) {
        switch(code) {
            case 0:
                return -7;
            case 1:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Returns the same device object the other methods use directly.
     */
    public CameraState state() {
        return this.device;
    }

    @Override
    public void onStateChanged(boolean connected) {
        super.onStateChanged(connected);
        if(connected) {
            int startPoint = this.state().getBcStartPoint();
            int volume = this.state().getBcVolume();
            int lineStart = this.state().getBcLineStart();
            int lineEnd = this.state().getBcLineEnd();
            int gain = this.state().getBcGain();
            int steer = this.state().getBcSteer();
            int gainStart = this.state().getBcGainStart();
            this.setBcStartVolume(startPoint, volume);
            this.setLineRange(lineStart, lineEnd);
            this.setBcGainRaw(gain);
            this.setSteer(steer);
            this.setGainStart(gainStart);
            int bdStartPoint = this.state().getBdStartPoint();
            int bdVolume = this.state().getBdVolume();
            int bdLinePos = this.state().getBdLinePos();
            int bdSteer = this.state().getBdSteer();
            int bdGain = this.state().getBdGain();
            int angle = this.state().getBdAngle();
            int dynamicRange = this.state().getBdDynamicRange();
            int focusPos = this.state().getBdFocusPos();
            this.setBdStartVolume(bdStartPoint, bdVolume);
            this.setBdSteer(bdSteer);
            this.setBdLinePos(bdLinePos);
            this.setBdGain(bdGain);
            this.setAngle(angle);
            this.setBdDynamicRange(dynamicRange);
            this.setBdFocusPos(focusPos);
        }

    }

    @Override
    public byte[] buildPacket(int tick) {
        byte[] base = super.buildPacket(tick);
        byte[] headerPacket = this.buildHeaderPacket(tick);
        byte[] bdPacket = this.buildBdPacket(tick);
        byte[] combined = ScanDevice.concat(base, headerPacket);
        byte[] result = ScanDevice.concat(combined, bdPacket);
        return result;
    }

    @Override
    public void onFrameReceived(byte[] frame) {
        // While frozen, frames are dropped entirely and the history frames are left untouched.
        if(!this.isFrozen()) {
            int stage = FrameUtil.parse(frame);
            // Nothing happens below stage 2. Modes 0 and 1 skip stage-3 frames, and modes 5, 6 and
            // 7 skip stage-2 frames.
            if(stage >= 2) {
                byte[] bFrame = FrameUtil.getBData();
                byte[] decoded = this.device.decode(bFrame);
                byte[] colorFrame = FrameUtil.getColorData();
                byte[] filtered;
                Message2 message;
                switch(this.getMode()) {
                    case 0:
                    case 1:
                        if(stage == 3) {
                            return;
                        }

                        message = new Message2();
                        break;
                    case MODE_DATA_5:
                        if(stage == 2) {
                            return;
                        }

                        message = new Message2();
                        ColorData colorData = new ColorData();
                        colorData.startPoint = this.getLineStart();
                        colorData.endPoint = this.getLineStart() + this.getLineSpan();
                        // Mode 5 path: a signed median over the box, then persistence against
                        // previousFrameA over the full 16×512 area, then expansion to every line.
                        // rawData keeps the unfiltered frame.
                        filtered = this.medianFilterBytes(colorFrame, 16, colorData.startPoint, colorData.endPoint);
                        filtered = this.mergeDarkestWithPrevious(filtered, 16, 512, 0, 511);
                        colorData.wallFilter = this.state().capabilities.wallFilter;
                        colorData.gain = this.getBcGain();
                        colorData.baseline = 0;
                        colorData.prf = this.state().capabilities.prfValues[this.getDepthIndex()];
                        colorData.focusPosition = this.state().getFocusPosition(this.getRegisterE());
                        colorData.firstLine = this.getFirstTableValue();
                        colorData.lastLine = this.getLastTableValue();
                        colorData.startPoint = this.getLineStart();
                        colorData.endPoint = this.getLineStart() + this.getLineSpan();
                        // The box again under the names the colour viewers read it by: lines
                        // width..height, samples offsetX..offsetY.
                        colorData.width = colorData.firstLine;
                        colorData.height = colorData.lastLine;
                        colorData.offsetX = colorData.startPoint;
                        colorData.offsetY = colorData.endPoint;
                        colorData.steer = this.getSteerIndex();
                        colorData.rawData = colorFrame;
                        colorData.valid = true;
                        colorData.image = this.interpolateRows(filtered, this.getTableValues(), colorData.startPoint, colorData.endPoint);
                        message.data.put("color_data", colorData);
                        break;
                    case MODE_DATA_6:
                        if(stage == 2) {
                            return;
                        }

                        message = new Message2();
                        PowerData powerData = new PowerData();
                        powerData.gain = this.getBcGain();
                        powerData.baseline = 0;
                        powerData.prf = this.state().capabilities.prfValues[this.getDepthIndex()];
                        powerData.gain = this.getBcGain();
                        powerData.focusPosition = this.state().getFocusPosition(this.getRegisterE());
                        powerData.firstLine = this.getFirstTableValue();
                        powerData.lastLine = this.getLastTableValue();
                        powerData.startPoint = this.getLineStart();
                        powerData.endPoint = this.getLineStart() + this.getLineSpan();
                        powerData.width = powerData.firstLine;
                        powerData.height = powerData.lastLine;
                        powerData.offsetX = powerData.startPoint;
                        powerData.offsetY = powerData.endPoint;
                        powerData.steer = this.getSteerIndex();
                        filtered = this.medianFilterUnsigned(colorFrame, 16, powerData.startPoint, powerData.endPoint);
                        // Unlike mode 5, rawData here holds the filtered and merged frame.
                        filtered = this.mergeBrightestWithPrevious(filtered, 16, 512, 0, 511);
                        powerData.rawData = filtered;
                        powerData.valid = true;
                        powerData.image = this.interpolateRowsSmooth(filtered, this.getTableValues(), powerData.startPoint, powerData.endPoint);
                        message.data.put("power_data", powerData);
                        break;
                    case MODE_DATA_7:
                        if(stage == 2) {
                            return;
                        }

                        message = new Message2();
                        // The PW frame holds 4096 spectrum bytes (8 rows of 512) followed by 12288
                        // audio bytes, so it needs at least 16384 bytes.
                        byte[] pwFrame = FrameUtil.getPwData();
                        PwData pwData = new PwData();
                        pwData.wallFilter = this.state().capabilities.wallFilter;
                        int depthIndex = this.getDepthIndex();
                        pwData.scalePrf = this.state().capabilities.prfValues[depthIndex];
                        pwData.displayPrf = this.state().capabilities.prfValues[depthIndex];
                        pwData.prf = this.state().capabilities.prfValues[depthIndex];
                        // the audio has one sample a pulse: AudioPlayer plays it at the PRF
                        pwData.sampleRate = this.state().capabilities.prfValues[depthIndex];
                        pwData.focusPosition = this.state().getFocusPosition(this.getBdFocusPos());
                        pwData.steer = this.getBdSteerIndex();
                        pwData.gain = this.getBdGain();
                        pwData.frameRate = this.getFrameRate();
                        pwData.startOffset = this.getBdStartOffset();
                        pwData.endOffset = this.getBdStartOffset() + this.getBdScale();
                        pwData.velocityScale = this.getBdScale() / this.state().imaging.getMaxGain(depthIndex) * 1560.0F / 2.0F * 1000.0F;
                        pwData.linePos = this.getBdLinePos();
                        pwData.rawData = pwFrame;
                        pwData.valid = true;
                        pwData.angle = this.getAngle();
                        byte[] spectrumCopy = new byte[4096];
                        System.arraycopy(pwFrame, 0, spectrumCopy, 0, 4096);
                        // The spectrum drops rows whose bytes 8–23 are all -1.
                        pwData.spectrum = this.compactRows(pwFrame);
                        byte[] audio = new byte[12288];
                        System.arraycopy(pwFrame, 4096, audio, 0, 12288);
                        pwData.audioData = audio;
                        message.data.put("pw_data", pwData);
                        break;
                    default:
                        return;
                }

                // B-mode data is added the same way in every mode; in modes 0 and 1 it is the only
                // content.
                message.frameIndex = FrameUtil.frameIndex;
                message.baseName = this.device.baseName;
                message.name = this.device.name;
                message.deviceName = this.device.getName();
                BData bData = new BData();
                bData.rawData = decoded;
                bData.valid = true;
                bData.modeIndex = this.device.getModeIndex();
                bData.sampleCount = this.device.getSampleCount();
                bData.lineCount = this.device.imaging.lineCount;
                bData.scanWidth = this.device.imaging.scanWidth;
                bData.scanHeight = this.device.imaging.scanHeight;
                bData.angleRange = this.device.imaging.angleRange;
                bData.focusIndex = this.getFocusIndex();
                bData.pixelSize = this.device.imaging.pixelSizes[this.getDepthIndex()];
                bData.depth = this.device.imaging.depths[this.getDepthIndex()];
                bData.ratio = this.device.getRatio(this.getDepthIndex());
                bData.frameRate = this.getFrameRate();
                bData.harmonic = this.isHarmonic();
                if(this.isHarmonic()) {
                    bData.gainTable = this.state().imageSettings.harmonicGains;
                } else {
                    bData.gainTable = this.state().imageSettings.gains;
                }

                bData.palette = this.getController().imageSettings.palettes[this.getPaletteIndex()];
                bData.grayMapIndex = this.getGrayMapIndex();
                // Nothing is posted when lineCount or pointsPerLine is 0, and the frame is dropped
                // when the decoded length is not lineCount*pointsPerLine.
                if(this.device.imaging.lineCount > 0 && this.device.imaging.pointsPerLine > 0) {
                    int size = this.device.imaging.lineCount * this.device.imaging.pointsPerLine;
                    if(size != decoded.length) {
                        return;
                    }

                    ImageCodec imageCodec = ImageCodec.getInstance();
                    imageCodec.setGrayMapIndex(bData.grayMapIndex);
                    imageCodec.setEnhanceLevel(this.getEnhanceLevel());
                    bData.image = imageCodec.process(decoded, this.device.imaging.lineCount, this.device.imaging.pointsPerLine);
                    message.data.put("b_data", bData);
                    // Mode 1 posts a ScanResult built from the message and drops the frame if it
                    // is null; every other mode posts the message itself.
                    if(this.mode == 1) {
                        ScanResult result = ScanResult.create(message, this.getResultType());
                        if(result == null) {
                            return;
                        }

                        if(this.listener != null) {
                            this.listener.postResult(result);
                        }
                    } else if(this.listener != null) {
                        this.listener.postResult(message);
                    }
                }

            }
        }
    }
   
    /**
     * Signed persistence. When both samples have the same sign, the one farther from zero is kept,
     * otherwise the halves are summed. Example: 20 and 60 give 10+30 = 40, -70 and -60 keep -70,
     * and -20 and -60 give -40. A zero sample takes half the previous value, truncated toward zero
     * (-5 gives -2), so old values fade out. Opposite signs, or a zero previous value, keep the
     * current sample.
     */
    public byte[] mergeDarkestWithPrevious(byte[] frame, int rows, int stride, int start, int end) {
        if(this.previousFrameA != null && this.previousFrameA.length == frame.length) {
            byte[] merged = new byte[frame.length];

            for(int row = 0; row < rows; ++row) {
                for(int column = start; column <= end; column += 2) {
                    int index = row * stride + column;
                    byte current = frame[index];
                    byte previous = this.previousFrameA[index];
                    if(current > 0) {
                        if(previous > 0) {
                            if(current > previous) {
                                merged[index] = current;
                            } else {
                                merged[index] = (byte)(current / 2 + previous / 2);
                            }
                            continue;
                        }
                    }

                    if(current < 0) {
                        if(previous < 0) {
                            if(current < previous) {
                                merged[index] = current;
                            } else {
                                merged[index] = (byte)(current / 2 + previous / 2);
                            }
                            continue;
                        }
                    }

                    if(current == 0) {
                        merged[index] = (byte)(this.previousFrameA[index] / 2);
                    } else {
                        merged[index] = current;
                    }
                }
            }

            this.previousFrameA = merged;
            return merged;
        } else {
            this.previousFrameA = frame;
            return frame;
        }
    }

    /**
     * The byte fields from flagA to gain fill bytes 2–10 of the gate packet in declaration order;
     * spare and angle are not sent.
     */
    public static class ExtraBlock {
        public byte flagA = 0;
        public byte flagB = 0;
        public byte linePos;
        public byte steerIndex;
        public byte startOffset;
        public byte volume;
        public byte dynamicRange;
        public byte focusPos;
        public byte gain;
        public byte[] spare = new byte[3];
        public int angle;
    }

    /**
     * Fields flagA to bcGain fill bytes 2–9 of the header packet, and tableValues fills bytes
     * 16–31; spare is not sent.
     */
    public static class RegisterBlock {
        public byte flagA = 0;
        public byte flagB = 0;
        public byte lineStart;
        public byte lineSpan;
        public byte registerE;
        public byte steerCode;
        public byte dynamicLevel;
        public byte bcGain;
        public byte[] spare = new byte[4];
        /**
         * Holds 16 ascending line numbers from setLineRange; entries 0 and 15 give the box's first
         * and last line.
         */
        public byte[] tableValues = new byte[16];
    }
}

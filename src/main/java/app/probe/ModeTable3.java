/*
 * Holds mode entries keyed by integer, each with a buffer size, a value and a mode number, in a
 * HashMap where every setter replaces any entry under the same key. The three-argument table
 * constructor fills keys 0 to 4, giving keys 0 and 1 mode 0 and keys 2 to 4 the passed value as
 * their mode.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

public class ModeTable3 {

    public Map<Integer, ModeEntry> entries = new HashMap<>();

    public ModeTable3() {}

    public ModeTable3(int bufferSize, int sampleCount, int value) {
        entries.put(0, new ModeEntry(bufferSize, sampleCount, 0));
        entries.put(1, new ModeEntry(bufferSize, sampleCount, 0));
        entries.put(2, new ModeEntry(bufferSize, sampleCount, value));
        entries.put(3, new ModeEntry(bufferSize, sampleCount, value));
        entries.put(4, new ModeEntry(bufferSize, sampleCount, value));
    }

    /**
     * setFullEntry and setTimedEntry store identical entries built from the same three arguments.
     */
    public void setFullEntry(int key, int bufferSize, int sampleCount, int value) {
        entries.put(key, new ModeEntry(bufferSize, sampleCount, value));
    }

    public void setBasicEntry(int key, int sampleCount) {
        // Entries built this way keep the default buffer size of 512 and mode 0.
        entries.put(key, new ModeEntry(sampleCount));
    }

    public void setPairEntry(int key, int sampleCount, int value) {
        entries.put(key, new ModeEntry(sampleCount, value));
    }


    public void setTimedEntry(int key, int bufferSize, int sampleCount, int value) {
        entries.put(key, new ModeEntry(bufferSize, sampleCount, value));
    }


    /**
     * Every constructor stores its sampleCount argument in value; the sampleCount field stays 0
     * until setSampleCount is called.
     */
    public static class ModeEntry {

        public int sampleCount;

        public int bufferSize = 512;

        public int value;

        public int mode;

        public ModeEntry(int sampleCount) {
            this.value = sampleCount;
            this.mode = 0;
        }

        public ModeEntry(int sampleCount, int mode) {
            this.value = sampleCount;
            this.mode = mode;
        }

        /**
         * Example: ModeEntry(1024, 64, 2) gives bufferSize 1024, value 64, mode 2 and sampleCount
         * 0.
         */
        public ModeEntry(int bufferSize, int sampleCount, int mode) {
            this.bufferSize = bufferSize;
            this.value = sampleCount;
            this.mode = mode;
        }

        public int getValue() {
            return value;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getMode() {
            return mode;
        }

        public void setValue(int sampleCount) {
            this.value = sampleCount;
        }

        public void setSampleCount(int sampleCount) {
            this.sampleCount = sampleCount;
        }

        public void setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }
}

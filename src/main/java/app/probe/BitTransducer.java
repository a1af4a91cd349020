/*
 * Holds a transducer node's two raw bytes and one boolean flag per probe. The level from getLevel
 * picks the byte that readBits returns, getModeIndex maps that byte to a mode number, and getLabel
 * uses that number to pick a channel label.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class BitTransducer extends ObservableStates.ObservableNode {

    /**
     * Starts with one true entry per probe; setFlag replaces entries in place, so it keeps the
     * list's size.
     */
    public List<Boolean> enabledChannels = new ArrayList<>();

    /**
     * Two bytes from the constructor; setByte throws for any index other than 0 or 1.
     */
    public byte[] data;
    public byte lastValue = 0;

    public void setByte(int index, byte b) {
        data[index] = b;
    }

    public BitTransducer(
            boolean adaptiveThreshold, boolean adaptivePassCount,
            List<Probe> probes, int transducerIndex) {
        super(adaptiveThreshold, adaptivePassCount, probes, transducerIndex);
        this.data = new byte[2];
        for (int i = 0; i < probes.size(); i++) {
            this.enabledChannels.add(true);
        }
    }

    @Override
    public int getDefault() {
        return 0;
    }

    @Override
    public int getLastIndex() {
        return 2;
    }

    // keeps the last known byte when the level is out of range
    public byte readBits() {
        // Example: level 1 with data {3, 7} returns 7; a level of -1 returns the byte read last,
        // which is 0 before any read.
        int index = getLevel();
        if (index < this.data.length && index >= 0) {
            lastValue = data[index];
        }
        return lastValue;
    }

    @Override
    public void setValue(int index) {
        if (this.active) {
            this.value = index;
            this.valueB = index;
            this.reset();
        }
        // The layout can get onChanged twice in one call when flag() is true and the node is
        // active but not visible.
        if (this.flag()) {
            if (this.layout != null) {
                this.layout.onChanged(this);
            }
        }
        if (this.active && !this.visible) {
            if (this.layout != null) {
                this.layout.onChanged(this);
            }
        }
    }


    public void setFlag(int index, boolean enabled) {
        // Replaces the entry at index; index must be below the list size or remove throws
        // IndexOutOfBoundsException.
        this.enabledChannels.remove(index);
        this.enabledChannels.add(index, enabled);
    }

    @Override
    public boolean isAvailable(int index) {
        return super.isAvailable(index);
    }

    public List<Boolean> getFlags() {
        return this.enabledChannels;
    }

    public byte[] getData() {
        return data;
    }

    public int getModeIndex() {
        // Eight byte values map to modes 0 to 7; any other byte falls back to the level. Example:
        // readBits gives 0xB, so the mode is 2.
        byte seq = readBits();
        if (seq == 0xF) {
            return 0;
        }
        if (seq == 0x7) {
            return 1;
        }
        if (seq == 0xB) {
            return 2;
        }
        if (seq == 0x3) {
            return 3;
        }
        if (seq == 0xD) {
            return 4;
        }
        if (seq == 0x5) {
            return 5;
        }
        if (seq == 0x9) {
            return 6;
        }
        if (seq == 0x1) {
            return 7;
        }
        return getLevel();
    }

    @Override
    public String getLabel(int index) {
        // index is only range-checked against 0 to 2; the label itself depends on the mode index,
        // not on index.
        if (index < 0 || index > this.getLastIndex()) {
            return "";
        }
        int modeIndex = getModeIndex();
        if (modeIndex < 0 || modeIndex >= this.channels.size()) {
            return "";
        }
        return this.channels.get(modeIndex).getLabel();
    }
}

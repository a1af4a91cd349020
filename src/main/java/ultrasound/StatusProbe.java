/*
 * Drives one probe through 4-byte command frames and parses its status frames. encodeFrame counts
 * down the lock and level holds, so setLocked and setLevel override the device state for 12 frames
 * before locked and level follow it again. parseFrame updates connection, rate, mode and status
 * from the newest header and tells the hub when connection changes. The value setters turn a
 * repeated value into a change by sending an alternate first and letting readFrame replay the real
 * one.
 */
package ultrasound;

public class StatusProbe extends ProbeDeviceBase {
    /**
     * Last values sent through the base setters, used to spot a repeated call.
     */
    public int lastLevel;
    public int lastIntValue;
    public boolean lastBoolState;
    /**
     * Values queued by a repeated setter call, replayed and cleared by readFrame.
     */
    public boolean pendingBoolValue;
    public boolean boolPending;
    public int pendingIntValue;
    public boolean intPending;
    public int pendingLevel;
    public boolean levelPending;
    public boolean statusFlag;
    public int extraByte;
    public int statusByte;
    public int holdTicks;

    @Override
    public void onTick(int ticks) {
    }

    @Override
    public void setLevel(int level) {
        // Clamped to 0..3 to fit the two low bits of byte 2; e.g. 5 becomes 3.
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        this.level = level;
        holdTicks = 12;
    }

    @Override
    public boolean shouldRetry() {
        boolean retry = false;
        if (!connected) {
            retry = true;
        } else if (!locked && lockTicks > 0) {
            retry = true;
        };
        return retry;
    }

    @Override
    public void toggle() {
        // Requests the lock state opposite to connected, held for 12 frames.
        setLocked(!connected);
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
        lockTicks = 12;
    }

    @Override
    public byte[] encodeFrame(int frameIndex) {
        byte[] packet = new byte[4];
        packet[0] = (byte) 90;
        packet[1] = (byte) 165;
        packet[2] = (byte) 0;
        packet[3] = (byte) 0;
        int remain = lockTicks;
        // Each frame uses one tick; at zero, locked follows connected again and bit 0x20 is set in
        // byte 2.
        if (remain > 0) {
            lockTicks = remain - 1;
        } else {
            locked = connected;
            packet[2] = (byte) 32;
        }
        if (locked) {
            packet[2] |= 0x80;
        }
        int holdRemain = holdTicks;
        if (holdRemain > 0) {
            holdTicks = holdRemain - 1;
        } else {
            // Hold expired, so the level sent follows the mode last reported by the device.
            level = mode;
        }
        packet[2] |= level & 3;
        int value = 0;
        int counterValue = counter;
        // Each frame moves counter one step toward zero; e.g. counter 2 sends 90 on two frames,
        // then 0.
        if (counterValue != 0) {
            if (counterValue > 0) {
                counter = counterValue - 1;
                value = 90;
            } else {
                counter = counterValue + 1;
                value = 85;
            }
        }
        packet[3] = (byte) (value & 127);
        return packet;
    }

    @Override
    public void parseFrame(byte[] packet) {
        boolean wasConnected = connected;
        int packetOffset;
        boolean found = false;
        // The search starts 12 bytes from the end, so every index read up to start+8 is inside the
        // buffer.
        if (packet.length >= 12) {
            int start;
            // search backwards for the 0xAB 0xBA status header
            for (start = packet.length - 12; start >= 0; start--) {
                if ((packet[start] == -85) && (packet[start + 1] == -70)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                if ((packet[start + 2] & 128) != 0) {
                    connected = true;
                } else {
                    connected = false;
                }
                // Maps the 7-bit value onto 30..105 and truncates; e.g. 63 gives 63/126*75+30 =
                // 67.5, stored as 67.
                rate = (int) ((((float) (packet[start + 4] & 127) / 126.0) * 75.0) + 30.0);
                mode = packet[start + 5] & 3;
                if ((packet[start + 6] & 255) != 0) {
                    statusFlag = true;
                } else {
                    statusFlag = false;
                }
                statusByte = packet[start + 7] & 255;
                packetOffset = start + 8;
                extraByte = packet[packetOffset] & 255;
            }

        }
        boolean state = connected;
        if (wasConnected != state && hub != null) {
            hub.postToggle(state);
        }
    }

    @Override
    public byte[] readFrame(int timeout) {
        byte[] result = null;
        result = super.readFrame(timeout);
        // Pending values replay only after a successful read; each now differs from its last
        // value, so it goes out directly.
        if (result != null) {
            if (boolPending) {
                setBoolValue(pendingBoolValue);
                boolPending = false;
            }
            if (levelPending) {
                setLevelValue(pendingLevel);
                levelPending = false;
            }
            if (intPending) {
                setIntValue(pendingIntValue);
                intPending = false;
            }
        }
        return result;
    }

    @Override
    public void setLevelValue(int level) {
        int adjusted;
        if (level != lastLevel) {
            super.setLevelValue(level);
            lastLevel = level;
            return;
        }
        // Repeat: send a neighbouring level now and queue the real one; e.g. last 2, call 2 sends
        // 1, then 2 after the next read. Level 0 uses 1.
        levelPending = true;
        pendingLevel = level;
        if (level > 0) {
            adjusted = level - 1;
        } else {
            adjusted = 1;
        };
        lastLevel = adjusted;
        super.setLevelValue(adjusted);
    }

    @Override
    public void setBoolValue(boolean value) {
        boolean toggled;
        if (value != lastBoolState) {
            super.setBoolValue(value);
            lastBoolState = value;
            return;
        }
        boolPending = true;
        pendingBoolValue = value;
        toggled = !lastBoolState;
        lastBoolState = toggled;
        super.setBoolValue(toggled);
    }

    @Override
    public void setIntValue(int value) {
        if (value != lastIntValue) {
            super.setIntValue(value);
            lastIntValue = value;
            return;
        }
        // Repeat: send value+1 now and queue the real value; at Integer.MAX_VALUE this wraps to
        // the minimum, which still differs.
        intPending = true;
        pendingIntValue = value;
        int adjusted = lastIntValue + 1;
        lastIntValue = adjusted;
        super.setIntValue(adjusted);
    }

    @Override
    public int getRate() {
        return this.rate;
    }

    @Override
    public int getMode() {
        return this.mode;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void notifyStateChanged(boolean connected) {
        if (this.hub != null) {
            this.hub.requestRefresh(connected);
        }
    }

    @Override
    public int getExtraByte() {
        return this.extraByte;
    }

    @Override
    public int getStatusByte() {
        return this.statusByte;
    }

    @Override
    public boolean isFlagSet() {
        return this.statusFlag;
    }

    @Override
    public void incrementCounter() {
        counter++;
    }

    @Override
    public void decrementCounter() {
        counter--;
    }

    @Override
    public void increaseLevel() {
        // Steps from the device-reported mode, not level; setLevel clamps, so mode 3 stays 3.
        setLevel(mode + 1);
    }

    @Override
    public void decrementLevel() {
        setLevel(mode - 1);
    }
}

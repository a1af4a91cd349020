/*
 * Tracks a probe's control state as requested values (frozen, pendingZoom, dropFrames) and
 * device-reported values (active, zoom, gain, harmonic, dynamicRange, frameId). Request methods
 * store a value and raise sending, and buildCommand then emits one 4-byte command per call until
 * holdCount runs out. parseFrame decodes the newest status block and notifies the listener. A
 * dynamic-range or harmonic value that repeats the current one is sent as a change, and the real
 * value is queued for readFrame to resend.
 */
package ultrasound;

import org.json.JSONException;
import org.json.JSONObject;

public class GainProbe extends SessionFactory {
    public int frameId;

    public int zoom;

    public boolean frozen;

    public boolean active;

    public int gain;

    public int dynamicRange;

    public int dropFrames;

    public int holdCount;

    public boolean sending;

    public int pendingZoom;

    public boolean harmonic;

    public boolean harmonicOn;

    /**
     * drLevel and harmonicOn hold the last values passed to the superclass; the dirty and pending
     * fields queue a value for readFrame.
     */
    public int drLevel;
    public boolean drDirty;
    public int pendingDr;
    public boolean harmonicDirty;
    public boolean pendingHarmonic;


    public int getFrameId()
    {
        return frameId;
    }

    /**
     * Arms eight commands with the requested freeze bit. A ninth command then carries the device's
     * own state and ends the sequence.
     */
    @Override
    public void setFrozen( boolean z )
    {
        frozen = z;
        holdCount = 8;
        if ( !sending ) {
            dropFrames = 0;
            pendingZoom = zoom;
            sending = true;
        }
    }

    /**
     * Values outside 0 to 3 are ignored. holdCount is not re-armed, so a new sequence started with
     * holdCount 0 lasts one command.
     */
    @Override
    public void setZoom( int n )
    {
        if ( n < 0 || n > 3 ) {
        } else {
            pendingZoom = n;
            if ( !sending ) {
                frozen = active;
                dropFrames = 0;
            }
            sending = true;
        }
    }

    @Override
    public void setGain(int value)
    {

    }

    @Override
    public void toggleFrozen()
    {
        setFrozen( !active );
    }

    /**
     * && binds first, so this is true when the device is inactive, or when no freeze is requested
     * and holdCount is above 0.
     */
    @Override
    public boolean canSend()
    {
        return !active || !frozen && holdCount > 0;
    }

    @Override
    public byte[] buildCommand( int n )
    {
        // holdCount is read before the decrement, so the call that sees 0 still returns a command;
        // the call after it returns null.
        int hold = holdCount;
        if ( !sending ) {
            return null;
        } else {
            if ( hold <= 0 ) {
                sending = false;
            }
            byte[] array = new byte[]{90, (byte)-91, (byte)0, (byte)0};
            if ( hold > 0 ) {
                holdCount = hold - 1;
            } else {
                frozen = active;
            }
            if ( frozen ) {
                // Frozen with zoom 2 gives byte 2 = 128 | 2 = 0x82.
                array[2] = (byte)128;
            }
            array[2] |= (byte)( pendingZoom & 3 );
            array[3] = (byte)( dropFrames & 127 );
            // dropFrames goes out in one command only.
            if ( dropFrames != 0 ) {
                dropFrames = 0;
            }
            return array;
        }
    }

    @Override
    public int getDynamicRange()
    {
        // Rounds down to a multiple of 10, so 65 gives 60; after the byte cast, results of 130 and
        // above come back negative.
        return (byte)( dynamicRange / 10 * 10 & 255 );
    }

    @Override
    public boolean isHarmonicOn()
    {
        return harmonic;
    }

    /**
     * Joins a running sequence without touching its freeze or zoom values; stopPulse differs only
     * in sending 90.
     */
    @Override
    public void startPulse()
    {
        dropFrames = 85;
        if ( !sending ) {
           frozen = active;
            pendingZoom = zoom;
        }
        sending = true;
    }

    /**
     * Steps from the device-reported zoom, so two calls made before the next status frame both
     * request the same level.
     */
    @Override
    public void increaseZoom()
    {
        if (zoom < 3) {
            setZoom( zoom + 1 );
        }
    }

    @Override
    public void decreaseZoom()
    {
        if (zoom > 0) {
            setZoom( zoom - 1 );
        }
    }

    @Override
    public int getGain()
    {
        return gain;
    }

    @Override
    public int getZoomLevel()
    {
        return zoom;
    }

    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void stopPulse()
    {
        dropFrames = 90;
        if ( !sending ) {
            frozen = active;
            pendingZoom = zoom;
        }
        sending = true;
    }

    @Override
    public byte[] readFrame(int  i)
    {
        byte[] frame = super.readFrame(i);
        if (frame != null) {
            if (harmonicDirty) {
                setHarmonic(pendingHarmonic);
                harmonicDirty = false;
            }
            if (drDirty) {
                setDr(pendingDr);
                drDirty = false;
            }
        }
        return frame;
    }

    /**
     * For example, with drLevel 4, setDr(4) sends 5 and queues 4; after the next frame, setDr(4)
     * now differs from drLevel and sends 4.
     */
    @Override
    public void setDr(int i)
    {
        int dir = drLevel;
        if (i != dir) {
            super.setDr(i);
            drLevel = i;
        } else {
            drDirty = true;
            pendingDr = i;
            drLevel = dir + 1;
            super.setDr(drLevel);
        }
    }

    @Override
    public void setHarmonic(boolean flag)
    {
        boolean previous = harmonicOn;
        if (flag != previous) {
            super.setHarmonic(flag);
            harmonicOn = flag;
            return;
        }
        harmonicDirty = true;
        pendingHarmonic = flag;
        harmonicOn = !previous;
        super.setHarmonic(harmonicOn);
    }

    @Override
    public void parseFrame(byte[] data)
    {
        boolean wasActive = this.active;
        int oldFrameId = this.frameId;
        if (data.length >= 12) {
            boolean found = false;
            // Searching backward makes the last header win and leaves at least 12 bytes from that
            // header onward.
            int index = data.length - 12;
            do {
                if (index < 0) {
                    break;
                }
                else if (data[index] == -85 && data[index + 1] == -70) {
                    // 寻找数据头
                    int length = data.length - index;
                    byte[] frame = new byte[length];
                    for (int k = 0; k < length; ++k) {
                        frame[k] = data[index + k];
                    }
                    data = frame;
                    found = true;
                    break;
                }
                index--;
            } while(true);

            if (found) {
                if ( (data[2] & 128) != 0 ) {
                    this.active = true;
                } else {
                    this.active = false;
                }

                // 增益表示
                this.gain = (int)((float)(data[4]&63) / 63.0 * 75.0 + 30.0 + 0.5);

                // 放大级别
                this.zoom = data[5] & 3;
                // 2D谐波模式
                this.harmonic = data[6] != 0;
                // 动态范围
                this.dynamicRange = data[7] & 255;
                // Gain maps 0..63 onto 30..105: 21 gives 25 + 30 + 0.5, which truncates to 55.
                // frameId is byte 3 read unsigned.
                this.frameId = data[3] & 255;
            }
        }

        // The listener is notified only on a change; a frameId change goes out through postLevel.
        if (wasActive != this.active) {
            onActiveChanged(this.active);
            if (this.listener != null) {
                this.listener.postToggle(this.active);
            }
        }

        if (oldFrameId != this.frameId) {
            if (this.listener != null) {
                this.listener.postLevel(this.frameId);
            }
        }
    }

    @Override
    public void applyJson(JSONObject jsonObject)
    {
        // Absent or null keys are skipped. Values are parsed from strings, and a JSONException
        // skips all keys after the failing one.
        try {
            this.getGain();

            // 增益值改变
            if (!jsonObject.isNull("gain")) {
                setGain(Integer.parseInt(jsonObject.getString("gain")));
            }

            // 谐波模式
            if (!jsonObject.isNull("harmonic")) {
                boolean isSet = Integer.parseInt(jsonObject.getString("harmonic")) == 1;
                // Compares with the device-reported harmonic, not with harmonicOn.
                if (this.isHarmonicOn() != isSet) {
                    setHarmonic(isSet);
                }
            }

            // 动态范围
            if (!jsonObject.isNull("dr")) {
                setDr(Integer.parseInt((jsonObject.getString("dr"))));
            }

            // 增强模式
            if (!jsonObject.isNull("enhance")) {
                setEnhance((Integer.parseInt(jsonObject.getString("enhance"))));
            }

            // 聚焦位置
            if (!jsonObject.isNull("focus")) {
                setFocus((Integer.parseInt(jsonObject.getString("focus"))));
            }

            // 缩放层级：0，1，2，3
            if (!jsonObject.isNull("zoom")) {
                this.setZoom(Integer.parseInt(jsonObject.getString("zoom")));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

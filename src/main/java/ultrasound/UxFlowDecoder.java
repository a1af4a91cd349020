/*
 * Parses status packets out of the bytes given to onFrameSent and copies their fields into the
 * probe, imaging and flow status objects. It also maps raw offsets and scan states to the values
 * the rest of the device reads. Bytes are kept in pendingBytes across calls; each pass copies the
 * list, matches a two-byte header and removes the packet once it is whole. Mirror changes are
 * posted to the hub as text, and so are Doppler values and angle changes while getState returns 7.
 */
package ultrasound;

import java.util.ArrayList;
import java.util.List;

public class UxFlowDecoder extends BaseDevice {
    /**
     * Indexed by the 7-bit angle field of the flow packet, which can reach 127 while the table has
     * only 18 entries.
     */
    public int[] angleTable = new int[]{0, 1, 3, 4, 6, 7, 9, 11, 13, 16, 19, 23, 28, 34, 44, 60, 90, 127};
    public ScanConverter primaryProfile;
    public ScanConverter secondaryProfile;
    /**
     * Raw bytes not yet parsed, kept as Byte objects between onFrameSent calls.
     */
    public ArrayList pendingBytes = new ArrayList();
    public int angleSetting;
    public int lastMode;
    public int getLastMode(){
        return lastMode;
    }
    public boolean upsideDown;
    public boolean isUpsideDown(){
        return upsideDown;
    }
    public boolean isFlipped(){
        return upsideDown;
    }
    public final void appendBytes(List list, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            list.add(Byte.valueOf(bytes[i]));
        }
    }

    /**
     * Copies the list without removing anything; callers remove consumed bytes with discardBytes.
     */
    public final byte[] drainToBytes(List list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            bytes[i] = (Byte) list.get(i);
        }
        return bytes;
    }

    /**
     * Removes the element at index start end-start times, because each removal shifts the next
     * byte down into that slot. A start at or past end removes nothing.
     */
    public final void discardBytes(List list, int start, int end) {
        if(start<end){
            for (int i = start; i < end; i++) {
                list.remove(start);
            }
        }
    }

    public UxFlowDecoder() {
    }

    /**
     * Returns 1 when the effective offset is 0, which covers raw offsets 0, 1 and 3.
     */
    @Override
    public int getModeFlag() {
        if (getOffset() == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The unsigned gate byte doubled: 0xC8 gives 400.
     */
    @Override
    public int getGateValue() {
        return (flowStatus.getGate()&0xff)*2;
    }

    /**
     * Rounds the doubled gate to the nearest whole number of filter steps for the effective
     * offset. Gate byte 25 gives 50, and with a filter value of 6, (50 + 3) / 6 is 8.
     */
    @Override
    public int getGateSteps() {
        int startMs = (flowStatus.getGate()&0xff)*2;
        int mode = getOffset();
        int diam = probe.scanParams.filters[mode];
        return (startMs + diam / 2) / diam;
    }

    /**
     * scanState 2 maps to 5 or 6 by sub-mode and 3 maps to 7; 0, 1 and any other value give 0.
     * onFrameSent posts flow values only while this returns 7.
     */
    @Override
    public int getState() {
        super.getState();
        switch (scanState) {
            default:
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return (this.getSubMode() == 0 ? 5 : 6);
            case 3:
                return 7;
        }
    }

    /**
     * Folds raw offsets 1 and 3 into 0: raw 3 gives 0, and raw 2 stays 2.
     */
    @Override
    public int getOffset() {
        int mode = super.getOffset();
        if (mode == 1 || mode == 3) {
            return 0;
        } else {
            return mode;
        }
    }

    @Override
    public void setTransportPaused(boolean isSend) {
        super.setTransportPaused(isSend);
    }

    @Override
    public void onFrameRead(byte[] bytes) {
        super.onFrameRead(bytes);
    }

    /**
     * Raw offset 2 selects primaryProfile and any other raw offset selects secondaryProfile;
     * lastMode keeps the raw value, not the folded one.
     */
    @Override
    public void onFrameSent(byte[] writeBytes) {
        super.onFrameSent(writeBytes);
        int mode = super.getOffset();
        if (mode == 2) {
            scanConverter = primaryProfile;
        } else {
            scanConverter = secondaryProfile;
        }
        lastMode = mode;
        appendBytes(pendingBytes, writeBytes);
        int packet;
        // Each pass needs at least the 4 bytes of the shortest packet.
        while (pendingBytes.size() >= 4) {
            byte[] pda = drainToBytes(pendingBytes);
            packet = -1;
            // Four-byte packet. Bits 2-3 of byte 2 give the scan state, kept only for 2 and 3, and
            // bits 4-6 give angleSetting. The top bit of byte 3 is the mirror flag, which is
            // posted only when it changes.
            if ((pda[0] & 0xff) == (90) && (pda[1] & 0xff) == (165)) {
                packet = 1;
                this.scanState = (pda[2] & 12) >> 2;
                if (scanState == 2) {
                    scanState = 2;
                } else if (scanState == 3) {
                    scanState = 3;
                } else {
                    this.scanState = 0;
                }
                angleSetting = (pda[2] & 0x70) >> 4;
                boolean mirrorTrue = (pda[3] & 128) != 0;
                boolean updated = mirrorTrue != upsideDown;
                if (updated) {
                    upsideDown = mirrorTrue;
                    DeviceHub dh = this.hub;
                    if (dh != null) {
                        String text = "{'duman_upsidedown':"+(mirrorTrue?"true":"false")+"}";
                        dh.postText(text);
                    }
                }
                discardBytes(pendingBytes, 0, 4);
            } else if ((pda[0] & 0xff) == (95) && (pda[1] & 0xff) == (245)) {
                // Sixteen-byte packet whose bytes 6, 8, 10 and 11 go to probeStatus.
                packet = 1;
                if (pendingBytes.size() >= 16) {
                    probeStatus.setByte6((pda[6] & 0xff));
                    probeStatus.setByte8((byte) (pda[8] & 0xff));
                    probeStatus.setByte10((byte) (pda[10] & 0xff));
                    probeStatus.setByte11((byte) (pda[11] & 0xff));
                    discardBytes(pendingBytes, 0, 16);
                } else {
                    // incomplete packet, wait for more data
                    return;
                }
            } else if ((pda[0] & 0xff) == (88) && (pda[1] & 0xff) == (133)) {
                // Sixteen-byte packet whose bytes 4 to 13 go to imagingStatus.
                packet = 1;
                if (pendingBytes.size() >= 16) {
                    imagingStatus.setByte4(((byte) (pda[4] & 0xff)));
                    imagingStatus.setByte5((byte) (pda[5] & 0xff));
                    imagingStatus.setByte6((byte) (pda[6] & 0xff));
                    imagingStatus.setByte7((byte) (pda[7] & 0xff));
                    imagingStatus.setByte8((byte) (pda[8] & 0xff));
                    imagingStatus.setByte9((byte) (pda[9] & 0xff));
                    imagingStatus.setByte10((byte) (pda[10] & 0xff));
                    imagingStatus.setByte11((byte) (pda[11] & 0xff));
                    imagingStatus.setByte12((byte) (pda[12] & 0xff));
                    imagingStatus.setByte13((byte) (pda[13] & 0xff));
                    discardBytes(pendingBytes, 0, 16);
                } else {
                    // incomplete packet, wait for more data
                    return;
                }
            } else if ((pda[0] & 0xff) == (89) && (pda[1] & 0xff) == (149)) {
                // Sixteen-byte packet whose bytes 4 to 11 go to flowStatus; optional extensions
                // follow, flagged by byte 16 and byte 22.
                packet = 1;
                if (pendingBytes.size() >= 16) {
                    flowStatus.setByte4(((byte) (pda[4] & 0xff)));
                    flowStatus.setByte5(((byte) (pda[5] & 0xff)));
                    flowStatus.setByte6(((byte) (pda[6] & 0xff)));
                    flowStatus.setByte7(((byte) (pda[7] & 0xff)));
                    flowStatus.setByte8(((byte) (pda[8] & 0xff)));
                    flowStatus.setByte9(((byte) (pda[9] & 0xff)));
                    flowStatus.setByte10(((byte) (pda[10] & 0xff)));
                    flowStatus.setByte11(((byte) (pda[11] & 0xff)));
                    discardBytes(pendingBytes, 0, 16);
                    // The extensions are read from the pda copy but not removed, so after the
                    // 16-byte discard they are still pending and are scanned as the start of the
                    // next packet.
                    if (pda.length >= 22 && pda[16] == 0x01) {
                        // Byte 17 is signed, so 0x96 gives -10.6. Bytes 18-19 and 20-21 are
                        // little-endian unsigned, so 0x2C, 0x01 gives 300.
                        float vd = (pda[17] / 10f);
                        int fs = (((pda[18] &0xff) | ((pda[19]&0xff) << 8)));
                        float v = (((pda[20] &0xff) | ((pda[21]&0xff) << 8)) / 10f);
                        if ((getState() == 7)) {
                            if (hub != null) {
                                String text = "{'pw_flow':{'vesssel_diameter':" + vd + ",'volume_of_flow':" + v + ",'flow_speed':" + fs + "}}";
                                hub.postText(text);
                            }
                        }
                    }
                    if (pda.length >= 24 && pda[22] == 0x01) {
                        short signs = (short) (pda[23]);
                        int sign = ((signs & 0x80) >> 7) == 0 ? 1 : -1;//真正意义上的标志位 0 正值 ，1 负值
                        int angle = (signs & 0x7f);//真正的角度参数 0-127
                        if (angle < angleTable.length) {
                            int ismall = angleTable[angle];
                            int iang = (sign == -1 ? -ismall : ismall);
                            // The atan of the table value over 16. The steer adjustment below has
                            // the opposite sign when the image is upside down.
                            double fang = Math.atan((iang / 16.0));
                            if (!isUpsideDown()) {
                                if (flowStatus.getSteerDirection() == 1) {
                                    fang += 0.20943951023931953;
                                } else if (flowStatus.getSteerDirection() == 2) {
                                    fang -= 0.20943951023931953;
                                }
                            } else {
                                if (flowStatus.getSteerDirection() == 1) {
                                    fang -= 0.20943951023931953;
                                } else if (flowStatus.getSteerDirection() == 2) {
                                    fang += 0.20943951023931953;
                                }
                            }
                            // Converts to degrees and measures from 90. Index 0 gives 90. Index 1
                            // with the sign bit set gives about -3.58 degrees, which becomes -3
                            // after adding 0.5 and truncating, then -(90 - 3) = -87.
                            int iang2 = ((int) ((fang * 180.0 / Math.PI) + 0.5));//round
                            iang2 = (iang2 >= 0 ? (90 - (iang2)) : -(90 + iang2));
                            if (isUpsideDown()) {
                                iang2 = -iang2;
                            }
                            // Only a changed angle is stored, then posted while in state 7 and not
                            // frozen, and followed by another parsing pass.
                            if (flowStatus.getAngle() != iang2) {
                                flowStatus.setAngle(iang2);
                                if ((getState() == 7)
                                        && !isFrozen()) {
                                    if (hub != null) {
                                        String text = "{'pw_flow_angle':{'angle':" + (iang2) + "}}";
                                        hub.postText(text);
                                    }
                                }
                                continue;
                            }
                        }
                        // unchanged or out-of-range angle stops parsing and keeps the remaining bytes
                        return;
                    }
                } else {
                    // incomplete packet, wait for more data
                    return;
                }
            }
            // An unknown header drops one byte, so the next pass tries to match one position
            // later.
            if (packet == -1 && pendingBytes.size() > 0) {
                discardBytes(pendingBytes, 0, 1);
            }
        }
        // Whatever is still pending when the loop ends is dropped. Only the early returns keep
        // pending bytes for the next call.
        pendingBytes.clear();
    }
}

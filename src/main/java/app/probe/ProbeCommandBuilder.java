/*
 * Builds the outgoing command frame for a probe session from its property objects. Most builders
 * read one group of properties and return null when none of them is flagged; otherwise they copy
 * the current values into a state object, call release() on the flagged properties and lay the
 * values into an int array. finishPacket then checksums and encodes that array. buildFramePacket,
 * reached through resolve, runs every builder in a fixed order and joins the results with concat.
 * Each packet has the same values at indices 0 to 3, its own length at 4, the checksum at 5 and a
 * distinct code at 6. The flip flag and image height mirror positions in the colour and PW
 * packets.
 */
package app.probe;

import app.probe.DeviceBase.ColorParam;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;
import app.probe.DeviceBase.PowerParam;
import app.probe.DeviceBase.SystemItem;
import app.probe.DeviceBase.WifiSetting;

public class ProbeCommandBuilder extends PathResolver {

    /**
     * These state objects persist across calls, so a value stays until a later call overwrites it.
     * For example, powerState.mode keeps its last value when the mode string is neither BC nor BP.
     */
    public ControlState controlState = new ControlState();
    public ImagingState imagingState = new ImagingState();
    public VgainState vgainState = new VgainState();
    public PowerState powerState = new PowerState();
    public VolumeState volumeState = new VolumeState();
    /**
     * When true, buildPowerPacket and buildVolumePacket send positions mirrored as imageHeight - 1
     * - position, using imageHeight as stored.
     */
    public boolean flipped;
    public int imageHeight;

    @Override
    public byte[] resolve(ProbeSession probe, String command) {
        // Only a command whose text equals the HEART_BEAT command's string counts as a heartbeat.
        // A heartbeat forces the control packet to be built even when no hold counter is running.
        return this.buildFramePacket(probe, command.equals(Source.Command.HEART_BEAT.toString()));
    }

    /**
     * Sums the first length entries, then stores the byte that makes the total of all bytes a
     * multiple of 256. For the transducer packet with count 2, the sum is 526 and (0 - 526) & 0xFF
     * is 242 (0xF2); 526 + 242 = 768 = 3 × 256.
     */
    public byte[] finishPacket(int[] packet, int length) {
        int sum;

        sum = 0;

        // Index 5 is included in this sum, so every builder here leaves it at 0 before calling; a
        // non-zero placeholder would be added in and shift the checksum.
        for (int i = 0; i < length; i++) {
            sum += packet[i];
        }

        // checksum at packet[5] = (0 - sum)
        packet[5] = (0 - sum) & 0xFF;

        // The checksummed int array is passed to PacketEncoder.encode, and its byte[] result is
        // what every builder returns.
        return PacketEncoder.encode(packet);
    }

    /**
     * Returns null unless the AP property is flagged. Otherwise it calls release() and only then
     * reads getValue() into index 8 of a 16-entry packet with code 0x82.
     */
    public byte[] buildApPacket(ProbeSession probe) {
        Properties.ApProperty ap = (Properties.ApProperty) probe.getProperty(SystemItem.AP.toString());

        if (!ap.flag()) {
            return null;
        }

        ap.release();

        int[] packet = new int[]{
                0x55,       // [0]
                0xAA,       // [1]
                0xFF,       // [2]
                0x00,       // [3]
                0x10,       // [4] length=16
                0x00,       // [5] checksum (overwritten)
                0x82,       // [6]
                0,          // [7]
                0,          // [8]
                0,          // [9]
                0,          // [10]
                0,          // [11]
                0,          // [12]
                0,          // [13]
                0,          // [14]
                0,          // [15]
        };

        // The byte cast turns values from 128 to 255 into negative ints (200 becomes -56), which
        // leaves the checksum unchanged modulo 256.
        packet[8] = (byte) (ap.getValue() & 0xFF);

        return this.finishPacket(packet, 16);
    }

    /**
     * Builds the 24-entry colour packet with code 32 from five properties. Whenever any one of
     * them is flagged, all five values are read and copied into powerState, so unchanged values
     * are resent next to the changed one.
     */
    public byte[] buildPowerPacket(ProbeSession probe) {
        PulseWaveParams.ColorPowerGain gain = (PulseWaveParams.ColorPowerGain) probe.getProperty(ColorParam.COLOR_POWER_GAIN.toString());
        PulseWaveParams.ColorPowerFocus focus = (PulseWaveParams.ColorPowerFocus) probe.getProperty(ColorParam.COLOR_POWER_FOCUS.toString());
        PulseWaveParams.ColorPowerPrf prf = (PulseWaveParams.ColorPowerPrf) probe.getProperty(ColorParam.COLOR_POWER_PRF.toString());
        PulseWaveParams.ColorPowerWf wf = (PulseWaveParams.ColorPowerWf) probe.getProperty(ColorParam.COLOR_POWER_WF.toString());
        PulseWaveParams.ColorPowerQuadrangle quadrangle = (PulseWaveParams.ColorPowerQuadrangle) probe.getProperty(ColorParam.COLOR_POWER_QUADRANGLE.toString());

        // Only gain is null-checked; focus, prf, wf and quadrangle are dereferenced below and must
        // be present whenever gain is.
        if (gain == null) {
            return null;
        }

        if (!gain.flag() && !focus.flag() && !prf.flag() && !wf.flag() && !quadrangle.flag()) {
            return null;
        }

        // Each value is read before its flag check, and release() runs only on the properties
        // whose flag was set.
        this.powerState.colorGain = gain.getColorGain();

        if (gain.flag()) {
            gain.release();
        }

        this.powerState.colorFocus = focus.getColorFocus();

        if (focus.flag()) {
            focus.release();
        }

        this.powerState.colorPrf = prf.getColorPrf();

        if (prf.flag()) {
            prf.release();
        }

        this.powerState.colorWf = wf.getColorWf();

        if (wf.flag()) {
            wf.release();
        }

        this.powerState.quadrangleStart = quadrangle.getLowerLimit();
        this.powerState.quadrangleEnd = quadrangle.getUpperLimit();

        this.powerState.rangeStart = quadrangle.getStartLine();

        // The end line is inclusive. Start 10 and end 29 give a width of 20; index 9 then sends 20
        // / 2 = 10 and index 8 sends 10 / 2 = 5.
        this.powerState.rangeWidth = (quadrangle.getEndLine() - quadrangle.getStartLine()) + 1;

        this.powerState.quadrangleDepth = quadrangle.getTransducer();

        if (quadrangle.flag()) {
            quadrangle.release();
        }

        // The mode property must exist here. Modes other than BC and BP leave powerState.mode at
        // its previous value, which is 0 on first use.
        String mode = ((Properties.ModeProperty) probe.getProperty(SystemItem.MODE.toString())).getValue4();

        if (mode.equals(ImageMode.MODE_BC.toString())) {
            this.powerState.mode = 0;
        } else if (mode.equals(ImageMode.MODE_BP.toString())) {
            this.powerState.mode = 1;
        }

        // Indices 0 to 4 are the shared header and the length, 5 is the checksum slot left at 0
        // for finishPacket, and 6 is this packet's code.
        int[] packet = new int[24];

        packet[0] = 0x55;
        packet[1] = 0xAA;
        packet[2] = 0xFF;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 32;
        packet[7] = 0;

        // Halving uses integer division, so odd positions round down: a start of 11 is sent as 5.
        packet[8] = this.powerState.rangeStart / 2;
        packet[9] = this.powerState.rangeWidth / 2;
        packet[10] = this.powerState.colorFocus;
        packet[11] = this.powerState.quadrangleDepth;
        packet[12] = this.powerState.mode;
        packet[13] = this.powerState.colorGain;
        packet[14] = this.powerState.colorPrf;
        packet[15] = this.powerState.colorWf;
        // flipped: the quadrangle bounds are mirrored within imageHeight
        if (this.flipped) {
            // Mirroring also swaps the bounds, so index 16 keeps the smaller value. With
            // imageHeight 200, start 30 and end 80 are sent as 119 and 169.
            packet[16] = (this.imageHeight - 1) - this.powerState.quadrangleEnd;
            packet[17] = (this.imageHeight - 1) - this.powerState.quadrangleStart;
        } else {
            packet[16] = this.powerState.quadrangleStart;
            packet[17] = this.powerState.quadrangleEnd;
        }
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;

        return this.finishPacket(packet, 24);
    }

    /**
     * Builds the 24-entry PW packet with code 48, following the same pattern as buildPowerPacket.
     * It returns null when volume is missing or nothing is flagged; otherwise every value is
     * refreshed and only the flagged properties are released.
     */
    public byte[] buildVolumePacket(ProbeSession probe) {
        PulseWaveParams.Volume volume = (PulseWaveParams.Volume) probe.getProperty(PowerParam.PW_VOLUME.toString());
        PulseWaveParams.Steer steer = (PulseWaveParams.Steer) probe.getProperty(PowerParam.PW_STEER.toString());
        PulseWaveParams.Gain gain = (PulseWaveParams.Gain) probe.getProperty(PowerParam.PW_GAIN.toString());
        PulseWaveParams.Prf prf = (PulseWaveParams.Prf) probe.getProperty(PowerParam.PW_PRF.toString());
        PulseWaveParams.DynamicRange range = (PulseWaveParams.DynamicRange) probe.getProperty(PowerParam.PW_DYNAMIC_RANGE.toString());

        // Only volume is null-checked; steer, gain, prf and range are dereferenced below and must
        // be present with it.
        if (volume == null) {
            return null;
        }

        if (!volume.flag() && !steer.flag() && !gain.flag() && !prf.flag() && !range.flag()) {
            return null;
        }

        // With imageHeight 200, a position of 50 is sent as 149 when flipped.
        if (this.flipped) {
            this.volumeState.pwSteerIndex = (this.imageHeight - 1) - volume.getPosition();
        } else {
            this.volumeState.pwSteerIndex = volume.getPosition();
        }

        // The depth sent is the result of volume.scaleAt for the current index, not the index
        // itself.
        this.volumeState.pwDepth = volume.scaleAt(volume.getIndex());

        this.volumeState.pwRange = volume.getRange();

        if (volume.flag()) {
            volume.release();
        }

        this.volumeState.pwSteer = steer.getSteer();

        if (steer.flag()) {
            steer.release();
        }

        this.volumeState.pwDynamicRange = range.getCodeB();

        if (range.flag()) {
            range.release();
        }

        this.volumeState.pwGain = gain.getGain();

        if (gain.flag()) {
            gain.release();
        }

        this.volumeState.pwPrf = prf.getPrf();

        if (prf.flag()) {
            prf.release();
        }

        int[] packet = new int[24];

        packet[0] = 0x55;
        packet[1] = 0xAA;
        packet[2] = 0xFF;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 48;
        packet[7] = 0;

        packet[8] = this.volumeState.pwSteerIndex;
        packet[9] = this.volumeState.pwSteer;
        // Range is halved with integer division, like the colour line positions.
        packet[10] = this.volumeState.pwRange / 2;
        packet[11] = this.volumeState.pwDepth;
        packet[12] = this.volumeState.pwDynamicRange;
        packet[13] = this.volumeState.pwVolume;
        packet[14] = this.volumeState.pwGain;
        packet[15] = this.volumeState.pwPrf;
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;

        return this.finishPacket(packet, 24);
    }

    // each hold counter is set to 8 when its setting changes and counts down on every call
    public byte[] buildControlPacket(ProbeSession probe, boolean heartbeat) {
        // Without a heartbeat, the packet is skipped once all five hold counters are 0. In that
        // case none of the properties below is examined, so a newly flagged setting is picked up
        // only on a heartbeat call or while another counter is still running.
        if (!heartbeat && controlState.paHold <= 0 && controlState.liveHold <= 0 && controlState.gainHold <= 0 && controlState.zoomHold <= 0 && controlState.modeHold <= 0) {
            return null;
        }

        // The built-in PA and mode properties are skipped when absent. The live, zoom and gain
        // properties are not null-checked and must exist.
        Properties.BuildInPaProperty buildInPa = (Properties.BuildInPaProperty) probe.getProperty(SystemItem.BUILD_IN_PA.toString());
        if (buildInPa != null) {
            controlState.paActive = buildInPa.isEnabled2();

            if (buildInPa.flag()) {
                buildInPa.release();
                // The counter is set to 8 and decremented below in the same call, so a flag yields
                // the counts 7, 6, … 0 across eight consecutive packets. After the packet carrying
                // 0, non-heartbeat calls return null again unless another counter is running.
                controlState.paHold = 8;
            }

            if (controlState.paHold > 0) {
                controlState.paHold--;
            }
        }

        Properties.ModeProperty modeProp = (Properties.ModeProperty) probe.getProperty(SystemItem.MODE.toString());
        if (modeProp != null) {
            if (modeProp.flag()) {
                modeProp.release();
                controlState.modeHold = 8;
            }

            if (controlState.modeHold > 0) {
                controlState.modeHold--;
            }

            String currentMode = modeProp.getMode();
            // B and BM both map to 0, BC maps to 1, BP to 2 and BD to 3. Any other mode leaves
            // modeValue unchanged.
            if (currentMode.equals(ImageMode.MODE_B.toString()) || currentMode.equals(ImageMode.MODE_BM.toString())) {
                controlState.modeValue = 0;
            } else if (currentMode.equals(ImageMode.MODE_BC.toString())) {
                controlState.modeValue = 1;
            } else if (currentMode.equals(ImageMode.MODE_BP.toString())) {
                controlState.modeValue = 2;
            } else if (currentMode.equals(ImageMode.MODE_BD.toString())) {
                controlState.modeValue = 3;
            }

        }

        Properties.LiveProperty liveProp = (Properties.LiveProperty) probe.getProperty(SystemItem.LIVE.toString());
        controlState.liveActive = liveProp.isEnabled3();

        if (liveProp.flag()) {
            liveProp.release();
            controlState.liveHold = 8;
        }

        if (controlState.liveHold > 0) {
            controlState.liveHold--;
        }

        Properties.ZoomProperty zoomProp = (Properties.ZoomProperty) probe.getProperty(SystemItem.ZOOM.toString());
        controlState.zoomLevel = zoomProp.size();

        if (zoomProp.flag()) {
            zoomProp.release();
            controlState.zoomHold = 8;
        }

        if (controlState.zoomHold > 0) {
            controlState.zoomHold--;
        }

        Properties.GainProperty gainProp = (Properties.GainProperty) probe.getProperty(SystemItem.GAIN.toString());
        controlState.gainLevel = gainProp.getCount();

        if (gainProp.flag()) {
            gainProp.release();
            controlState.gainHold = 8;
        }

        if (controlState.gainHold > 0) {
            controlState.gainHold--;
        }

        // This packet's code at index 6 is 0, and indices 8 to 11 and 22 to 23 stay 0. The
        // counters packed below are the values already decremented in this call.
        int[] packet = new int[24];
        packet[0] = 0x55;
        packet[1] = 0xAA;
        packet[2] = 0xFF;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 0;
        packet[7] = 0;

        packet[8] = 0;
        packet[9] = 0;
        packet[10] = 0;
        packet[11] = 0;
        // field map = {modeHold, modeValue, liveHold, liveActive?1:0, gainHold, gainLevel, zoomHold, zoomLevel, paHold, paActive?1:0}
        packet[12] = controlState.modeHold;
        packet[13] = controlState.modeValue;
        packet[14] = controlState.liveHold;
        if (controlState.liveActive) {
            packet[15] = 1;
        } else {
            packet[15] = 0;
        }
        packet[16] = controlState.gainHold;
        packet[17] = controlState.gainLevel;
        packet[18] = controlState.zoomHold;
        packet[19] = controlState.zoomLevel;
        packet[20] = controlState.paHold;
        if (controlState.paActive) {
            packet[21] = 1;
        } else {
            packet[21] = 0;
        }
        packet[22] = 0;
        packet[23] = 0;

        return this.finishPacket(packet, 24);
    }

    // concat all sub-packets
    public byte[] buildFramePacket(ProbeSession probe, boolean heartbeat) {
        byte[] packet;
        // Sub-packets are appended in this order: control, imaging, vgain, transducer, colour, PW,
        // wifi channel, then AP. Every builder runs on each call, so each one releases its flagged
        // properties every frame; only the control builder sees the heartbeat flag.
        packet = this.concat(this.buildControlPacket(probe, heartbeat), this.buildImagingPacket(probe));
        packet = this.concat(packet, this.buildVgainPacket(probe));
        packet = this.concat(packet, this.buildTransducerPacket(probe));
        packet = this.concat(packet, this.buildPowerPacket(probe));
        packet = this.concat(packet, this.buildVolumePacket(probe));
        packet = this.concat(packet, this.buildWifiPacket(probe));
        packet = this.concat(packet, this.buildApPacket(probe));

        return packet;
    }

    /**
     * Builds the 24-entry imaging packet with code 16. None of the four properties is
     * null-checked, and all four values are refreshed whenever any one of them is flagged.
     */
    public byte[] buildImagingPacket(DefaultSensor sensor) {
        ImagingSettings.DynamicRangeSetting dynamicRange = (ImagingSettings.DynamicRangeSetting) sensor.getProperty(ImageFeature.DYNAMIC_RANGE.toString());
        ImagingSettings.HarmonicSetting harmonic = (ImagingSettings.HarmonicSetting) sensor.getProperty(ImageFeature.HARMONIC.toString());
        ImagingSettings.FocusSetting focus = (ImagingSettings.FocusSetting) sensor.getProperty(ImageFeature.FOCUS.toString());
        ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) sensor.getProperty(ImageFeature.COMPOUND.toString());

        if (!dynamicRange.flag() && !harmonic.flag() && !focus.flag() && !compound.flag()) {
            return null;
        }

        this.imagingState.dynamicRange = dynamicRange.getLevel();

        if (dynamicRange.flag()) {
            dynamicRange.release();
        }

        this.imagingState.harmonicOn = harmonic.isForward();

        if (harmonic.flag()) {
            harmonic.release();
        }

        this.imagingState.focus = focus.getIndex();

        if (focus.flag()) {
            focus.release();
        }

        this.imagingState.compoundOn = compound.isEnabled6();

        if (compound.flag()) {
            compound.release();
        }

        int[] packet = new int[24];

        packet[0] = 0x55;
        packet[1] = 0xAA;
        packet[2] = 0xFF;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 16;
        packet[7] = 0;

        // {dynamicRange, compoundOn?1:0, focus, harmonicOn?1:0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        packet[8] = this.imagingState.dynamicRange;
        if (this.imagingState.compoundOn) {
            packet[9] = 1;
        } else {
            packet[9] = 0;
        }
        packet[10] = this.imagingState.focus;
        if (this.imagingState.harmonicOn) {
            packet[11] = 1;
        } else {
            packet[11] = 0;
        }
        packet[12] = 0;
        packet[13] = 0;
        packet[14] = 0;
        packet[15] = 0;
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;

        return this.finishPacket(packet, 24);
    }

    /**
     * Returns null unless the transducer property is flagged. Its count goes to index 9 of a
     * 12-entry packet, and index 8 is fixed at 1.
     */
    public byte[] buildTransducerPacket(ProbeSession probe) {
        Properties.TransducerProperty probeNo = (Properties.TransducerProperty) probe.getProperty(SystemItem.TRANSDUCER.toString());

        if (!probeNo.flag()) {
            return null;
        }

        int[] packet = new int[]{
                0x55,       // [0]
                0xAA,       // [1]
                0xFF,       // [2]
                0x00,       // [3]
                0x0C,       // [4] length=12
                0x00,       // [5] checksum (overwritten)
                0x01,       // [6]
                0x00,       // [7]
                0x01,       // [8]
                0,          // [9]
                0,          // [10]
                0,          // [11]
        };

        packet[9] = probeNo.getCount();

        // The property is released only after getCount has been read.
        probeNo.release();

        return this.finishPacket(packet, 12);
    }

    /**
     * Sends the first eight entries of the VGAIN count table in a 24-entry packet with code 17,
     * but only when the property is flagged. The table needs at least eight entries, or the
     * indexing below throws ArrayIndexOutOfBoundsException.
     */
    public byte[] buildVgainPacket(DefaultSensor sensor) {
        ImagingSettings.GainSetting vgain = (ImagingSettings.GainSetting) sensor.getProperty(ImageFeature.VGAIN.toString());

        if (!vgain.flag()) {
            return null;
        }

        int[] packet = new int[24];
        packet[0] = 0x55;
        packet[1] = 0xAA;
        packet[2] = 0xFF;
        packet[3] = 0;
        packet[4] = 24;
        packet[5] = 0;
        packet[6] = 17;
        packet[7] = 0;
        // {countTable[0..7], 0, 0, 0, 0, 0, 0, 0, 0}
        int[] countTable = vgain.getCountTable();
        vgain.release();
        packet[8] = countTable[0];
        packet[9] = countTable[1];
        packet[10] = countTable[2];
        packet[11] = countTable[3];
        packet[12] = countTable[4];
        packet[13] = countTable[5];
        packet[14] = countTable[6];
        packet[15] = countTable[7];
        packet[16] = 0;
        packet[17] = 0;
        packet[18] = 0;
        packet[19] = 0;
        packet[20] = 0;
        packet[21] = 0;
        packet[22] = 0;
        packet[23] = 0;

        return this.finishPacket(packet, 24);
    }

    /**
     * Returns null unless the wifi channel property is flagged. Its getDepth value goes to index 8
     * of a 16-entry packet with code 0x81, and the property is released after that read.
     */
    public byte[] buildWifiPacket(ProbeSession probe) {
        ChannelConfig.ModuleConfig wifiChannel = (ChannelConfig.ModuleConfig) probe.getProperty(WifiSetting.WIFI_CHANNEL.toString());

        if (!wifiChannel.flag()) {
            return null;
        }

        int[] packet = new int[]{
                0x55,       // [0]
                0xAA,       // [1]
                0xFF,       // [2]
                0x00,       // [3]
                0x10,       // [4] length=16
                0,          // [5] checksum (overwritten)
                0x81,       // [6]
                0x00,       // [7]
                0,          // [8]
                0,          // [9]
                0,          // [10]
                0,          // [11]
                0,          // [12]
                0,          // [13]
                0,          // [14]
                0,          // [15]
        };

        packet[8] = wifiChannel.getDepth();

        wifiChannel.release();

        return this.finishPacket(packet, 16);
    }

    /**
     * The colour and PW builders mirror positions with these values as stored. While height is
     * still 0, a flipped position p is sent as -1 - p.
     */
    public void setFlipAndHeight(boolean flip, int height) {
        this.flipped = flip;
        this.imageHeight = height;
    }

    /**
     * Holds the imaging values last copied by buildImagingPacket, kept between calls.
     */
    public static class ImagingState {
        public boolean harmonicOn;

        public int harmonicMode;

        public int dynamicRange;

        public int compoundLevel;

        public int focus;

        public int focusDepth;

        public boolean compoundOn;

        public int compoundMode;
    }

    public static class VgainState {
        public int vgainCount;

        public int[] vgainTable = new int[8];
    }

    /**
     * Colour values kept between calls. rangeStart and rangeWidth are stored in whole lines and
     * are halved only when packed.
     */
    public static class PowerState {
        public int rangeStart;

        public int rangeWidth;

        public int colorFocus;

        public int quadrangleDepth;

        public int mode;

        public int colorGain;

        public int quadrangleStart;

        public int quadrangleEnd;

        public int colorPrf;

        public int colorWf;
    }

    /**
     * PW values kept between calls. pwSteerIndex is stored already mirrored when flipped is set.
     */
    public static class VolumeState {
        public int pwSteerIndex;

        public int pwSteer;

        public int pwRange;

        public int pwDepth;

        public int pwDynamicRange;

        public int pwVolume;

        public int pwGain;

        public int pwPrf;

        public int pwReserved;

        public int pwFocus;
    }

    /**
     * Each hold counter runs from 7 down to 0 after its property is flagged. The active and level
     * fields keep the values last read.
     */
    public static class ControlState {
        public boolean paActive;
        public int paHold;
        public boolean liveActive;
        public int liveHold;
        public int zoomLevel;
        public int zoomHold;
        public int gainLevel;
        public int gainHold;
        public int modeHold;
        public int modeValue;
    }
}

/*
 * Builds the 512-byte control packet that is sent to the probe for each frame. The packet reads
 * the current imaging, colour and pulsed-wave settings of the selected image unit. resolve picks
 * the unit and advances the per-unit frame counter. It then calls filterBytes, which lays out the
 * sections in order. Each section begins with the 0x55 0xAA pair: the header at 0, B-mode at 8,
 * colour at 32, PW at 64, and a 128-byte gain curve at 128. Settings persist in the four state
 * holders, so a setting that is absent from the probe keeps the value last sent.
 */
package app.probe;

import java.util.ArrayList;
import java.util.List;

public class ScanPacketBuilder extends ByteFilterBase
{
    /**
     * Static, so every builder instance shares the same counter. It is incremented once per
     * resolve call, whether or not the unit choice used it.
     */
    public static int cycleIndex;   // Shared counter used to alternate between image units
    public int unitIndex = 0;       // Image unit the next packet is built for
    public int count = 0;
    /**
     * One frame counter per image unit, indexed by unitIndex, so unitIndex must be 0 or 1 whenever
     * resolve runs. Each counter is incremented before use, so the first frame of a unit is
     * numbered 1.
     */
    public int frameCounters[] = new int[2];
    public List<byte[]> frameSlots = new ArrayList<>();
    // The settings this packet carries from call to call, in ProbeCommandBuilder's holders: live,
    // zoom and gain; dynamic range, compound, harmonic and focus; the colour box; the PW gate.
    public ProbeCommandBuilder.ControlState imagingState = new ProbeCommandBuilder.ControlState();
    public ProbeCommandBuilder.ImagingState dynamicState = new ProbeCommandBuilder.ImagingState();
    public ProbeCommandBuilder.PowerState colorState = new ProbeCommandBuilder.PowerState();
    public ProbeCommandBuilder.VolumeState pwState = new ProbeCommandBuilder.VolumeState();
    /** The compound steer sent with the frame before, and with this one. */
    public int vgainPrevious, vgainValue;
    public byte[] vgainBytes = new byte[128];
    /** Mirrors the colour box's lines and the PW line within height lines. */
    public boolean flipped;
    public int height;

    /** The compound steer of a frame's phase: 0, then 7 and -7 degrees. */
    public int vgainFor(int phase) {
        return phase == 1 ? 7 : phase == 2 ? -7 : 0;
    }

    /**
     * Chooses the image unit, builds the packet for it, and stamps the unit number into byte 24.
     * The unit number is written only when filterBytes returns a packet.
     */
    @Override public byte[] resolve(ProbeSession session, String command)
    {
        // Guarantees at least two slots on the first call. Later calls add nothing.
        if (frameSlots.size() < 2)
        {
            for (int i = 0; i < 2; i++)
                frameSlots.add(new byte[0]);
        }

        ImageUnitProbe probe = (ImageUnitProbe)session;
        ImageUnitParam unitParam = (ImageUnitParam)probe.getProperty(DeviceBase.SystemItem.IMAGEUNITCHECKER.toString());
        // With no unit checker, unitIndex keeps its previous value.
        if (unitParam != null)
        {
            List<Integer> activeUnits = unitParam.getUnitCounts();
            int size = activeUnits.size();
            if (size == 1)
            {
                // A single active unit is used directly, whatever its position in the list.
                unitIndex = activeUnits.get(0);
            }
            else if (size == unitParam.getUnitIndices().size())
            {
                // When every unit is active, the units take turns. For example, with two units,
                // cycleIndex 5 gives unit 1 and cycleIndex 6 gives unit 0. If some units are
                // active but not all, and more than one is active, unitIndex is left unchanged.
                unitIndex = (byte)(cycleIndex % size);
            }
        }

        ++cycleIndex;
        byte[] frame = filterBytes(session, ++frameCounters[unitIndex]);
        if (frame != null)
            frame[24] = (byte)unitIndex;
        return frame;
    }

    /**
     * Fills the packet from the unit's settings, section by section, and returns null when the
     * unit has no zoom property. frameIndex only selects the compound steer phase. Many properties
     * are released after being read when their flag is set.
     */
    @Override public byte[] filterBytes(ProbeSession session, int frameIndex)
    {
        // Captured once, so every lookup in this packet uses the same unit.
        int unit = unitIndex;
        ImageUnitProbe probe = (ImageUnitProbe)session;
        // The mode string later selects the mode code and the colour mode. It is read before the
        // zoom check, so it must exist for the unit.
        String mode = ((Properties.ModeProperty)probe.getPropertyAt(DeviceBase.SystemItem.MODE.toString(), unit)).getMode();

        byte[] packet = new byte[512];
        packet[0] = (byte)0x55;
        packet[1] = (byte)0xAA;
        Properties.LiveProperty live = (Properties.LiveProperty)probe.getPropertyAt(DeviceBase.SystemItem.LIVE.toString(), unit);
        imagingState.liveActive = live.isEnabled3();
        if (live.flag())
        {
            live.release();
            imagingState.liveHold = 8;
        }

        if (imagingState.liveActive)
            packet[2] = (byte)0x01;
        else
            packet[2] = 0;

        Properties.ZoomProperty zoom = (Properties.ZoomProperty)probe.getPropertyAt(DeviceBase.SystemItem.ZOOM.toString(), unit);
        if (zoom != null)
        {
            imagingState.zoomLevel = zoom.size();
            if (zoom.flag())
                zoom.release();

            ProbeCommandBuilder.ControlState imagingState1 = imagingState;
            imagingState1.zoomHold = 8;
            packet[3] = (byte)(imagingState1.zoomLevel & 0xFF);
            // Example of the byte-4 scaling: gainLevel 60 gives (60 - 30) / 75 * 127 + 0.5 = 51.3,
            // which becomes 51. Any level at or below 30 gives 0, and any level at or above 105
            // gives 127.
            Properties.GainProperty gain = (Properties.GainProperty)probe.getPropertyAt(DeviceBase.SystemItem.GAIN.toString(), unit);
            if (gain != null)
            {
                imagingState.gainLevel = gain.getCount();
                if (gain.flag())
                {
                    gain.release();
                    imagingState.gainHold = 8;
                }
            }

            // Gain is clamped to 30..105 and scaled to 0..127
            packet[4] = (byte)(Math.max(Math.min((int)((Math.max(Math.min(imagingState.gainLevel, 105), 30) - 30) / 75.0F * 127.0F + 0.5F), 127), 0) & 0xFF);
            Properties.BuildInPaProperty buildInPa = (Properties.BuildInPaProperty)probe.getPropertyAt(DeviceBase.SystemItem.BUILD_IN_PA.toString(), unit);
            Properties.TransducerProperty transducer = (Properties.TransducerProperty)probe.getPropertyAt(DeviceBase.SystemItem.TRANSDUCER.toString(), unit);
            // Byte 5 is set to 3 only when both properties exist, the transducer value is 0 and
            // the built-in PA is enabled. Otherwise it stays 0.
            if (buildInPa != null && transducer != null && transducer.getValue5() == 0 && buildInPa.isEnabled2())
                packet[5] = 3;

            packet[6] = 0;
            packet[7] = 0;
            packet[8] = (byte)0x55;
            packet[9] = (byte)0xAA;
            packet[10] = 0;
            packet[11] = 0;
            ImagingSettings.DynamicRangeSetting dynamicRange = (ImagingSettings.DynamicRangeSetting)probe.getPropertyAt(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString(), unit);
            if (dynamicRange != null)
            {
                dynamicState.dynamicRange = dynamicRange.getLevel();
                packet[12] = (byte)(dynamicState.dynamicRange & 0xFF);
            }

            packet[13] = 0;
            ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting)probe.getPropertyAt(DeviceBase.ImageFeature.COMPOUND.toString(), unit);
            if (compound != null)
            {
                dynamicState.compoundOn = compound.isEnabled6();
                packet[14] = (byte)(dynamicState.compoundOn ? 1 : 0);
            }

            packet[15] = 0;
            ImagingSettings.HarmonicSetting harmonic = (ImagingSettings.HarmonicSetting)probe.getPropertyAt(DeviceBase.ImageFeature.HARMONIC.toString(), unit);
            if (harmonic != null)
            {
                dynamicState.harmonicOn = harmonic.isForward();
                packet[16] = (byte)(dynamicState.harmonicOn ? 1 : 0);
            }

            ImagingSettings.FocusSetting focus = (ImagingSettings.FocusSetting)probe.getPropertyAt(DeviceBase.ImageFeature.FOCUS.toString(), unit);
            if (focus != null)
            {
                dynamicState.focus = focus.getIndex();
                packet[17] = (byte)dynamicState.focus;
                packet[18] = (byte)(focus.getColumns() - 1);
            }

            // Compound frames cycle through three steer phases by frame number. Frames 1, 2 and 3
            // give phases 1, 2 and 0, which are steers 7, -7 and 0. Byte 19 always carries this
            // frame's steer.
            if (dynamicState.compoundOn)
            {
                vgainPrevious = vgainValue;
                int phase = frameIndex % 3;
                packet[19] = (byte)vgainFor(phase);
                vgainValue = vgainFor(phase);
                ImageUnitParam checker = (ImageUnitParam)probe.getProperty(DeviceBase.SystemItem.IMAGEUNITCHECKER.toString());
                // With more than one active unit, byte 20 repeats this frame's steer. Otherwise it
                // carries the steer of the frame before, which is 0 right after compound was off.
                if (checker != null && checker.getUnitCounts().size() > 1)
                {
                    packet[20] = (byte)vgainValue;
                    packet[21] = 1;
                }
                else
                {
                    packet[20] = (byte)vgainPrevious;
                    packet[21] = 1;
                }
            }
            else
            {
                packet[19] = 0;
                packet[20] = 0;
                vgainPrevious = 0;
                packet[21] = 0;
            }

            packet[22] = 0;
            packet[23] = 0;
            byte modeCode;
            // B and BM map to code 0, BD and CW to code 2, and every other mode to 1. The same
            // code fills bytes 60 to 63.
            if (mode.equals(DeviceBase.ImageMode.MODE_B.toString()) | mode.equals(DeviceBase.ImageMode.MODE_BM.toString()))
                modeCode = 0;
            else if (mode.equals(DeviceBase.ImageMode.MODE_BD.toString()) | mode.equals(DeviceBase.ImageMode.MODE_CW.toString()))
                modeCode = 2;
            else
                modeCode = 1;

            packet[60] = modeCode;
            packet[61] = modeCode;
            packet[62] = modeCode;
            packet[63] = modeCode;
            packet[32] = (byte)0x55;
            packet[33] = (byte)0xAA;
            // The quadrangle is read without a null check, so it must exist for the unit.
            PulseWaveParams.ColorPowerQuadrangle quadrangle = (PulseWaveParams.ColorPowerQuadrangle)probe.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString(), unit);
            colorState.quadrangleStart = quadrangle.getLowerLimit();
            colorState.quadrangleEnd = quadrangle.getUpperLimit();
            colorState.rangeStart = quadrangle.getStartLine();
            colorState.rangeWidth = quadrangle.getEndLine() - quadrangle.getStartLine() + 1;
            colorState.quadrangleDepth = quadrangle.getTransducer();
            ProbeCommandBuilder.PowerState colorBox = colorState;
            int top = colorBox.rangeStart;
            int span = colorBox.rangeWidth;
            if (top - 4 > 0)
                top -= 4;
            else
                top = 0;

            span += 32;
            if (span >= 255)
                span = 255;

            packet[34] = (byte)(top / 2);
            packet[35] = (byte)(span / 2);
            PulseWaveParams.ColorPowerFocus colorFocus = (PulseWaveParams.ColorPowerFocus)probe.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString(), unit);
            if (colorFocus != null)
            {
                colorState.colorFocus = colorFocus.getPrimaryValue();
                packet[36] = (byte)colorFocus.getPrimaryValue();
            }

            packet[37] = (byte)colorState.quadrangleDepth;
            // In any mode other than BC or BP, the colour mode keeps its previous value, which
            // starts at 0.
            if (mode.equals(DeviceBase.ImageMode.MODE_BC.toString()))
                colorState.mode = 0;
            else if (mode.equals(DeviceBase.ImageMode.MODE_BP.toString()))
                colorState.mode = 1;

            packet[38] = (byte)colorState.mode;
            PulseWaveParams.ColorPowerGain colorGain = (PulseWaveParams.ColorPowerGain)probe.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString(), unit);
            if (colorGain != null)
            {
                colorState.colorGain = colorGain.getGain();
                if (colorGain.flag())
                    colorGain.release();
            }

            packet[39] = (byte)colorState.colorGain;
            Properties.BaseProperty base = (Properties.BaseProperty)probe.getPropertyAt(DeviceBase.SystemItem.BASE.toString(), unit);
            int lineCount = base.getWidth();
            if (flipped)
            {
                // Mirror the color box lines when the image is flipped
                byte lineByte = (byte)lineCount;
                int lastLine = lineByte & 0xFF;
                lastLine -= 1;
                ProbeCommandBuilder.PowerState box = colorState;
                int mirrored = lastLine - (box.quadrangleEnd & 0xFF);
                byte mirroredStart = (byte)mirrored;
                mirrored = lastLine - (box.quadrangleStart & 0xFF);
                byte mirroredEnd = (byte)mirrored;
                packet[40] = (byte)(mirroredStart & 0xFF);
                packet[41] = (byte)(mirroredEnd & 0xFF);
            }
            else
            {
                ProbeCommandBuilder.PowerState box = colorState;
                packet[40] = (byte)box.quadrangleStart;
                packet[41] = (byte)box.quadrangleEnd;
            }

            PulseWaveParams.ColorPowerPrf colorPrf = (PulseWaveParams.ColorPowerPrf)probe.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_PRF.toString(), unit);
            if (colorPrf != null)
            {
                colorState.colorPrf = colorPrf.getPrimaryValue();
                if (colorPrf.flag())
                    colorPrf.release();
            }

            packet[42] = (byte)colorState.colorPrf;
            // The wall filter is read without a null check, so it must exist for the unit.
            PulseWaveParams.ColorPowerWf colorWf = (PulseWaveParams.ColorPowerWf)probe.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_WF.toString(), unit);
            colorState.colorWf = colorWf.getWallFilter();
            if (colorWf.flag())
                colorWf.release();

            packet[43] = (byte)colorState.colorWf;
            packet[64] = (byte)0x55;
            packet[65] = (byte)0xAA;
            PulseWaveParams.Volume pwVolume = (PulseWaveParams.Volume)probe.getPropertyAt(DeviceBase.PowerParam.PW_VOLUME.toString(), unit);
            PulseWaveParams.Focus pwFocus = (PulseWaveParams.Focus)probe.getPropertyAt(DeviceBase.PowerParam.PW_FOCUS.toString(), unit);
            PulseWaveParams.Steer pwSteer = (PulseWaveParams.Steer)probe.getPropertyAt(DeviceBase.PowerParam.PW_STEER.toString(), unit);
            PulseWaveParams.Gain pwGain = (PulseWaveParams.Gain)probe.getPropertyAt(DeviceBase.PowerParam.PW_GAIN.toString(), unit);
            PulseWaveParams.Prf pwPrf = (PulseWaveParams.Prf)probe.getPropertyAt(DeviceBase.PowerParam.PW_PRF.toString(), unit);
            PulseWaveParams.DynamicRange pwDynamicRange = (PulseWaveParams.DynamicRange)probe.getPropertyAt(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString(), unit);
            if (pwVolume != null)
            {
                if (flipped)
                {
                    pwState.pwSteerIndex = height - 1 - pwVolume.getLine();
                }
                else
                {
                    pwState.pwSteerIndex = pwVolume.getLine();
                }

                pwState.pwDepth = pwVolume.scaleAt(pwVolume.getIndex());
                pwState.pwRange = pwVolume.getRange();
                if (pwVolume.flag())
                    pwVolume.release();

                if (flipped)
                {
                    pwState.pwSteerIndex = height - 1 - pwVolume.getLine();
                    packet[66] = (byte)pwState.pwSteerIndex;
                }
                else
                {
                    packet[66] = (byte)pwVolume.getLine();
                }

                if (pwVolume.flag())
                    pwVolume.release();
            }

            if (pwSteer != null)
            {
                pwState.pwSteer = pwSteer.getSteer();
                if (pwSteer.flag())
                    pwSteer.release();
            }

            ProbeCommandBuilder.VolumeState pw = pwState;

            // Bytes 67 to 73 use the stored PW values. A missing PW property therefore re-sends
            // its last value rather than 0. Byte 68 is the range halved to fit a byte.
            packet[67] = (byte)pw.pwSteer;
            packet[68] = (byte)(pw.pwRange / 2);
            packet[69] = (byte)pw.pwDepth;
            if (pwDynamicRange != null)
            {
                pw = pwState;

                pw.pwDynamicRange = pwDynamicRange.getDynamicRange();
                if (pwDynamicRange.flag())
                    pwDynamicRange.release();
            }

            packet[70] = (byte)pwState.pwDynamicRange;
            if (pwFocus != null)
            {
                pw = pwState;

                pw.pwFocus = pwFocus.getPrimaryValue();
                if (pwFocus.flag())
                    pwFocus.release();
            }

            packet[71] = (byte)pwState.pwFocus;
            if (pwGain != null)
            {
                pw = pwState;

                pw.pwGain = pwGain.getGain();
                if (pwGain.flag())
                    pwGain.release();
            }

            packet[72] = (byte)pwState.pwGain;
            if (pwPrf != null)
            {
                pw = pwState;

                pw.pwPrf = pwPrf.getPrf();
                if (pwPrf.flag())
                    pwPrf.release();
            }

            packet[73] = (byte)pwState.pwPrf;
            ImagingSettings.GainSetting vgain = (ImagingSettings.GainSetting)probe.getPropertyAt(DeviceBase.ImageFeature.VGAIN.toString(), unit);
            // With no VGAIN setting, the eight points stay 0 and the whole curve is 0.
            int[] gainTable = new int[8];
            if (vgain != null)
            {
                gainTable = vgain.getCountTable();
            }

            // Interpolate the 8 gain points into a 128 entry curve
            float[] curve = new float[128];
            int point = 0;
            int position = 0;

            // Each of the 7 gaps between points is split into 18 steps, which fills entries 0 to
            // 125. For example, points 0 and 36 give a step of 2 and the entries 0, 2, ..., 34.
            // Each value is clamped to 0..255.
            while (point < 7)
            {
                float startValue = gainTable[point];
                float step = (gainTable[point + 1] - startValue) / 18.0F;

                for (int s = 0; s < 18; ++s)
                {
                    float value = s * step + startValue;
                    float clamped = value;
                    if (value > 255.0F)
                        clamped = 255.0F;
                    else if (value < 0.0F)
                        clamped = 0.0F;

                    curve[position] = clamped;
                    ++position;
                }

                ++point;
            }

            // Entries 126 and 127 take the last point unchanged.
            while (position < 128)
            {
                curve[position] = gainTable[7];
                ++position;
            }

            // Smooth the curve twice with a three point moving average
            float[] previous = new float[128];

            for (int pass = 0; pass < 2; ++pass)
            {
                // Each pass averages the values from before that pass, which is why they are
                // copied first. Entries 0 and 127 are never averaged.
                for (int k = 0; k < 128; ++k)
                {
                    previous[k] = curve[k];
                }

                for (int k = 1; k < 127; ++k)
                {
                    curve[k] = (previous[k - 1] + previous[k] + previous[k + 1]) / 3.0F;
                }
            }

            // The curve is written into the shared vgainBytes field. That field is overwritten on
            // each call before being copied into bytes 128 to 255.
            byte[] gainBytes = vgainBytes;

            for (int k = 0; k < 128; ++k)
            {
                // Fractions are truncated toward zero before the byte is taken.
                gainBytes[k] = (byte)((int)curve[k] & 0xFF);
            }

            for (int k = 0; k < 128; ++k)
            {
                packet[k + 128] = gainBytes[k];
            }

            return packet;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns 1 only when the probe reports exactly one unit. Zero units, or two or more, give 0.
     */
    public int selectMode(ProbeSession session)
    {
        ImageUnitProbe probe = (ImageUnitProbe)session;
        int unitCount = probe.getCount();
        return unitCount == 0 ? 0 : (unitCount == 1 ? 1 : 0);
    }
}

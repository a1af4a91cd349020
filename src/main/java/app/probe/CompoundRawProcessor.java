/*
 * Turns one raw probe frame into a Message2 and passes it to the probe's listener. process reads
 * the transducer tag and settings from the ImageUnitProbe, splits the frame with mapBuilder, may
 * compound the B image with a steer degree and scale it, then calls buildResult. buildResult
 * chooses by imaging mode which of buildBData, buildColorData, buildPowerData and buildPwData to
 * run, and encodes their images into the message. transTag is set at the start of process and
 * picks the property set that every build method reads, so the build methods use the tag of the
 * latest process call.
 */
package app.probe;

import android.util.Log;

import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A frame processor whose process step compounds the B image when compounding is on, and which
 * fills the mode-specific data objects for each frame.
 */
public class CompoundRawProcessor extends ImageFrameProcessor {

    /**
     * Static, so this one lock object is shared by every instance of the class.
     */
    public static Object rawLock = new Object();

    public static Object compoundLock = new Object();

    /**
     * Copy of the last raw B frame taken just before compounding; it is reallocated only when the
     * frame length changes, so frames of equal size reuse one array.
     */
    public byte[] rawBuffer;

    /**
     * Last compounded output, reused while the BD single task has reached its limit; set to null
     * on any frame where compounding is not applied.
     */
    public byte[] processedBuffer;

    /**
     * Transducer index taken from the "trans" map entry; every getPropertyAt call in this class
     * passes it to pick that transducer's settings.
     */
    public int transTag;

    public CompoundRawProcessor() {
        this.transTag = 0;
    }

    @Override
    public void process(byte[] imageParam, Map<String, Object> mapParam, DefaultSensor probeParam) {
        ImagingSettings.ImageEnhanceSetting tempSetting;
        // probeParam must be an ImageUnitProbe, or the cast throws ClassCastException.
        this.parameterStore = (ImageUnitProbe)probeParam;
        // The map must hold an Integer under "trans"; auto-unboxing a missing value throws
        // NullPointerException.
        this.transTag = (Integer)mapParam.get("trans");
        // A compound setting that is null or not set turns compounding off for this frame; flag
        // then stays false and tempFloat stays 0.
        ImagingSettings.CompoundSetting tempCompound = (ImagingSettings.CompoundSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.COMPOUND.toString(), this.transTag);
        float tempFloat = 0.0f;
        boolean flag = false;
        if (tempCompound != null && tempCompound.isSet())
        {
            if (!mapParam.containsKey("compound_steer_degree"))
            {
                // With compounding on but no steer degree in the map, the frame is dropped:
                // nothing is parsed, built or sent to the listener.
                return;
            }
            flag = true;
            // The value is parsed from its toString, so a String "7.5" or a Double 7.5 both give
            // 7.5f; text that is not a number throws NumberFormatException.
            tempFloat = Float.parseFloat(mapParam.get("compound_steer_degree").toString());
        }
        int tempSlope = 0;
        String s3 = DeviceBase.ImageMode.MODE_B.toString();
        Properties.ModeProperty modeProperty = (Properties.ModeProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.MODE.toString(), this.transTag);
        // Falls back to MODE_B when no mode property is stored for this transducer.
        s3 = modeProperty != null ? modeProperty.getValue4() : s3;
        // The compound steer object is tied to one mode: it is created on the first frame and
        // rebuilt only when the mode changes. For example, lastMode MODE_B and s3 MODE_BC creates
        // a new one. After the first-frame branch lastMode equals s3, so the second check does not
        // create a second object.
        if (this.compoundFactory != null)
        {
            if (lastMode == null)
            {
                lastMode = s3;
                compoundSteer = this.compoundFactory.create(s3);
            }
            if (!lastMode.equals(s3))
            {
                lastMode = s3;
                compoundSteer = this.compoundFactory.create(s3);
            }
        }
        Properties.ZoomProperty tempZoom = (Properties.ZoomProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.ZOOM.toString(), this.transTag);
        int index = 0;
        if (tempZoom != null)
        {
            // The current zoom index is passed to the compounding step; it is 0 when no zoom
            // property exists.
            index = tempZoom.getCurrent();
        }
        // A null parse result ends the frame with no message and no log entry.
        Map<String, Object> parts = this.mapBuilder.parse(imageParam, s3);
        if (parts != null)
        {
            byte[] tempRaw = (byte[]) parts.get("b_data");
            byte[] tempSet = null;
            // Without compounding, the raw B data is what gets scaled and sent.
            byte[] tempOutput = tempRaw;
            if (flag && compoundSteer != null)
            {
                boolean bContinue = false;
                // The single-task counter is consulted only in MODE_BD; in other modes bContinue
                // stays false and every frame is compounded.
                if (s3.equals(DeviceBase.ImageMode.MODE_BD.toString()))
                {
                    // In MODE_BD the PW single-task property must exist, as it is used without a
                    // null check.
                    PulseWaveParams.SingleTask sinTask = (PulseWaveParams.SingleTask)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_SINGLE_TASK.toString(), this.transTag);
                    if (sinTask.isActive())
                    {
                        sinTask.increment();
                    }
                    // Once the limit is reached the compounding step is skipped and the earlier
                    // result is shown again.
                    bContinue = sinTask.isLimitReached();
                }
                if (bContinue)
                {
                    // Reuse the last compounded frame when one exists
                    if (this.processedBuffer != null)
                    {
                        // If no compounded frame exists yet, the raw frame is sent unchanged.
                        tempOutput = this.processedBuffer;
                    }
                }
                else
                {
                    // Keep a copy of the frame before compounding it
                    if (this.rawBuffer == null || this.rawBuffer.length != tempRaw.length)
                    {
                        this.rawBuffer = new byte[tempRaw.length];
                    }
                    System.arraycopy(tempRaw, 0, this.rawBuffer, 0, tempRaw.length);
                    // The compounded result becomes both the output of this frame and the frame
                    // reused while the limit holds.
                    tempOutput = compoundSteer.apply(tempRaw, tempFloat, index, s3, true, false, 0, 0);
                    this.processedBuffer = tempOutput;
                }
            }
            else
            {
                // Clearing here means a later run of reuse falls back to the raw frame rather than
                // showing a frame compounded before compounding was switched off.
                this.processedBuffer = null;
            }
            // A null output comes from the compounding step or from parts holding no "b_data"; the
            // frame is then logged and dropped.
            if (tempOutput != null)
            {
                tempSetting = (ImagingSettings.ImageEnhanceSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString(), this.transTag);
                if (tempSetting != null)
                {
                    // The middle value of the enhance setting acts as the scaling slope; it stays
                    // 0 when no enhance setting exists.
                    tempSlope = tempSetting.getMid();
                }
                // Scaling runs only for a positive slope: a slope of 0 leaves tempSet null, so the
                // message carries no enhanced image.
                if (this.imageScaler != null && tempSlope > 0)
                {
                    Properties.BaseProperty tempBase = (Properties.BaseProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.BASE.toString(), this.transTag);
                    // The base property must exist here, as its width and height are read without
                    // a null check.
                    int w = tempBase.getWidth();
                    int h = tempBase.getHeight();
                    tempSet = this.imageScaler.scale(tempOutput, w, h, tempSlope);
                }
                // The suffix part of the frame carries the color, power or PW data that
                // buildResult needs in those modes.
                Message2 tempResult = this.buildResult(tempOutput, tempSet, (byte[]) parts.get("suffix_data"), s3, tempFloat);
                // The message is built even without a listener; it is simply not delivered.
                if (this.parameterStore.listener != null)
                {
                    Map<String, Object> objMap = new HashMap<>();
                    objMap.put("raw_image", tempResult);
                    this.parameterStore.listener.onValues(objMap);
                }
            }
            else
            {
                Log.e("TTTT", "processRawData compound error");
            }
        }
    }

    @Override
    public BData buildBData(byte[] rawData, byte[] bArray2) {
        // The image is the frame after defaultMode.map; the enhanced image is passed through as
        // given and may be null.
        byte[] tempCopy = defaultMode.map(rawData);
        BData tempData = new BData();
        tempData.image = tempCopy;
        tempData.enhancedImage = bArray2;
        Properties.BaseProperty tempBase = (Properties.BaseProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.BASE.toString(), this.transTag);
        if (tempBase != null)
        {
            tempData.width = tempBase.getWidth();
            tempData.height = tempBase.getHeight();
            // lineCount and sampleCount repeat the base width and height.
            tempData.lineCount = tempBase.getWidth();
            tempData.sampleCount = tempBase.getHeight();
        }
        Properties.GrayMapProperty grayProp = (Properties.GrayMapProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.GRAY_MAP.toString(), this.transTag);
        if (grayProp != null)
        {
            tempData.grayMap = grayProp.getGrayMap();
        }
        Properties.GainProperty tempGain = (Properties.GainProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.GAIN.toString(), this.transTag);
        if (tempGain != null)
        {
            tempData.gain = tempGain.width();
        }
        Properties.ZoomProperty zoomProp = (Properties.ZoomProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.ZOOM.toString(), this.transTag);
        if (zoomProp != null)
        {
            // Output, step and level are all read at the current zoom index.
            tempData.zoomOutput = zoomProp.getOutput(zoomProp.getCurrent());
            tempData.zoomStep = zoomProp.getStep(zoomProp.getCurrent());
            tempData.zoomLevel = zoomProp.getLevel(zoomProp.getCurrent());
        }
        ImagingSettings.DynamicRangeSetting DRSet = (ImagingSettings.DynamicRangeSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString(), this.transTag);
        // The enhance, harmonic, focus and compound fields, and hasImageParams, are filled only
        // when a dynamic range setting exists; without one they keep their defaults.
        if (DRSet != null)
        {
            tempData.hasImageParams = true;
            tempData.dynamicRange = DRSet.getCodeB();
            DeviceBase tempBase212 = this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString(), this.transTag);
            // The instanceof test also rejects null, so a missing enhance setting leaves
            // enhanceLevel unset.
            if (tempBase212 instanceof ImagingSettings.ImageEnhanceSetting)
            {
                tempData.enhanceLevel = ((ImagingSettings.ImageEnhanceSetting)tempBase212).getMid();
            }
            ImagingSettings.HarmonicSetting harmSet = (ImagingSettings.HarmonicSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.HARMONIC.toString(), this.transTag);
            if (harmSet != null)
            {
                tempData.harmonic = harmSet.isActive();
                // The ratio depends on whether harmonic imaging is active, so it changes when
                // harmonic is switched.
                tempData.harmonicRatio = harmSet.getRatio(harmSet.isActive());
            }
            ImagingSettings.FocusSetting focSett = (ImagingSettings.FocusSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.FOCUS.toString(), this.transTag);
            tempData.hasImageParams = true;
            if (focSett != null)
            {
                tempData.focus = focSett.getRowValues(focSett.getRows());
            }
            ImagingSettings.CompoundSetting compSett = (ImagingSettings.CompoundSetting)this.parameterStore.getPropertyAt(DeviceBase.ImageFeature.COMPOUND.toString(), this.transTag);
            if (compSett != null)
            {
                tempData.compound = compSett.isSet();
            }
        }
        return tempData;
    }

    @Override
    public ColorData buildColorData(BData dataParam, byte[] colorSet) {
        ColorData colorResult = new ColorData();
        // Each color setting is copied only when present; a missing one leaves its ColorData field
        // at its default.
        PulseWaveParams.ColorF0Samples colorF0 = (PulseWaveParams.ColorF0Samples)this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_F0.toString(), this.transTag);
        if (colorF0 != null)
        {
            colorResult.f0 = colorF0.getF0();
        }
        PulseWaveParams.ColorPowerGain colorGain = (PulseWaveParams.ColorPowerGain)this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString(), this.transTag);
        if (colorGain != null)
        {
            colorResult.gain = colorGain.getGain();
        }
        PulseWaveParams.ColorPowerWf colorPd = (PulseWaveParams.ColorPowerWf)this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_WF.toString(), this.transTag);
        if (colorPd != null)
        {
            colorResult.wallFilter = colorPd.getWallFilter();
        }
        PulseWaveParams.ColorPowerPrf colorPrf = (PulseWaveParams.ColorPowerPrf)this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_PRF.toString(), this.transTag);
        if (colorPrf != null)
        {
            // The PRF value is looked up at the current PRF index.
            colorResult.prf = colorPrf.getValue(colorPrf.getIndex());
        }
        PulseWaveParams.ColorPowerFocus colorFoucs = (PulseWaveParams.ColorPowerFocus)this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString(), this.transTag);
        if (colorFoucs != null)
        {
            colorResult.focus = colorFoucs.getRowValues(colorFoucs.getRows());
        }
        PulseWaveParams.ColorPowerQuadrangle colorQuad = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString(), this.transTag);
        if (colorQuad != null)
        {
            colorResult.startLine = colorQuad.getStartLine();
            colorResult.endLine = colorQuad.getEndLine();
            colorResult.startDepth = colorQuad.getLowerLimit();
            colorResult.endDepth = colorQuad.getUpperLimit();
            // The steer value is looked up at the current steer index.
            colorResult.steer = colorQuad.getSteerValue(colorQuad.getSteerIndex());
            // The filter reads the box as its first and last line (width, height) and its top and
            // bottom sample (offsetX, offsetY).
            colorResult.width = colorResult.startDepth;
            colorResult.height = colorResult.endDepth;
            colorResult.offsetX = colorResult.startLine;
            colorResult.offsetY = colorResult.endLine;
        }
        // pixelsAlt and pixels share one array until the filter and buildResult replace pixels.
        colorResult.pixelsAlt = colorSet;
        colorResult.pixels = colorSet;
        // sessionInfo.apply produces the returned ColorData from the filled fields and the B data;
        // the PRF property must be present, as its index is read here without a null check.
        return sessionInfo.apply(colorResult, dataParam, colorPrf.getIndex());
    }

    @Override
    public PwData buildPwData(BData dataParam, byte[] pwSet) {
        PwData pwResult = new PwData();
        PulseWaveParams.F0Samples pwF = (PulseWaveParams.F0Samples) this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_F0.toString(), this.transTag);
        if (pwF != null)
        {
            pwResult.f0 = pwF.getSampleCount();
        }
        PulseWaveParams.Prf pwPrf = (PulseWaveParams.Prf) this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_PRF.toString(), this.transTag);
        if (pwPrf != null)
        {
            // PRF value, velocity scale and maximum velocity are all read at the same PRF index.
            pwResult.prf = pwPrf.getValue(pwPrf.getIndex());
            pwResult.velocityScale = pwPrf.getScale(pwPrf.getIndex());
            pwResult.maxVelocity = pwPrf.getRange(pwPrf.getIndex());
        }
        PulseWaveParams.Focus pwFocus = (PulseWaveParams.Focus)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_FOCUS.toString(), this.transTag);
        if (pwFocus != null)
        {
            pwResult.focus = pwFocus.getRowValues(pwFocus.getRows());
        }
        PulseWaveParams.Steer pwSteer = (PulseWaveParams.Steer)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_STEER.toString(), this.transTag);
        if (pwSteer != null)
        {
            pwResult.steer = pwSteer.getSteerValue(pwSteer.getSteerIndex());
        }
        PulseWaveParams.Gain pwGain = (PulseWaveParams.Gain)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_GAIN.toString(), this.transTag);
        if (pwGain != null)
        {
            pwResult.gain = pwGain.getGain();
        }
        PulseWaveParams.DynamicRange pwDr = (PulseWaveParams.DynamicRange)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString(), this.transTag);
        if (pwDr != null)
        {
            pwResult.dynamicRange = pwDr.getCodeB();
        }
        PulseWaveParams.Volume pwVolume = (PulseWaveParams.Volume)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_VOLUME.toString(), this.transTag);
        if (pwVolume != null)
        {
            pwResult.gateLine = pwVolume.getLine();
            // The gate length is cast to int, so a fractional part is dropped: 2.9 gives 2.
            pwResult.gateSize = (int)pwVolume.getLength();
            pwResult.gateDepth = pwVolume.getDepthValue(pwVolume.getDepthIndex());
            pwResult.gatePosition = pwVolume.getCentreValue();
        }
        PulseWaveParams.Angle pwAngle = (PulseWaveParams.Angle)this.parameterStore.getPropertyAt(DeviceBase.PowerParam.PW_ANGLE.toString(), this.transTag);
        if (pwAngle != null)
        {
            // Cast to int, so the angle is truncated toward zero: 59.7 gives 59.
            pwResult.angle = (int)pwAngle.getAngle();
        }
        pwResult.data = pwSet;
        // writeBuffer runs before the reads, so both parts are taken from this frame.
        this.rendererState.writeBuffer(pwSet);
        pwResult.lineData = this.rendererState.readSecond();
        pwResult.auxData = this.rendererState.readFirst();
        return pwResult;
    }

    @Override
    public PowerData buildPowerData(BData dataParma, byte[] pwrData) {
        PowerData powerResult = new PowerData();
        PulseWaveParams.ColorPowerGain gPowerGain = (PulseWaveParams.ColorPowerGain) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString(), this.transTag);
        // All six power settings are read without null checks, so each must exist for this
        // transducer or a NullPointerException ends the frame.
        powerResult.gain = gPowerGain.getGain();
        PulseWaveParams.ColorPowerWf colorPowerWf = (PulseWaveParams.ColorPowerWf) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_WF.toString(), this.transTag);
        powerResult.wallFilter = colorPowerWf.getWallFilter();
        PulseWaveParams.ColorPowerPrf powerPrf = (PulseWaveParams.ColorPowerPrf) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_PRF.toString(), this.transTag);
        powerResult.prf = powerPrf.getValue(powerPrf.getIndex());
        PulseWaveParams.ColorPowerFocus powerFocus = (PulseWaveParams.ColorPowerFocus) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString(), this.transTag);
        powerResult.focus = powerFocus.getRowValues(powerFocus.getRows());
        PulseWaveParams.ColorPowerQuadrangle powerQuad = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getPropertyAt(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString(), this.transTag);
        powerResult.startLine = powerQuad.getStartLine();
        powerResult.endLine = powerQuad.getEndLine();
        powerResult.startDepth = powerQuad.getLowerLimit();
        powerResult.endDepth = powerQuad.getUpperLimit();
        powerResult.steer = powerQuad.getSteerValue(powerQuad.getSteerIndex());
        // pixelsAlt and pixels are independent copies of pwrData, not the caller's array.
        powerResult.pixelsAlt = new byte[pwrData.length];
        powerResult.pixels = new byte[pwrData.length];
        System.arraycopy(pwrData, 0, powerResult.pixelsAlt, 0, powerResult.pixelsAlt.length);
        System.arraycopy(pwrData, 0, powerResult.pixels, 0, powerResult.pixels.length);
        // The box is stored the same way as for color data: width and height take the depths,
        // offsetX and offsetY the lines.
        powerResult.width = powerResult.startDepth;
        powerResult.height = powerResult.endDepth;
        powerResult.offsetX = powerResult.startLine;
        powerResult.offsetY = powerResult.endLine;
        // layoutCache.filterFrame produces the returned PowerData from the filled fields, the B
        // data and the PRF index.
        return layoutCache.filterFrame(powerResult, dataParma, powerPrf.getIndex());
    }

    public Message2 buildResult(byte[] bArray1, byte[] bArray2, byte[] bArray3, String tempMode, float steer) {
        Message2 resultMsg = new Message2();
        // Timestamped at build time, not at frame capture.
        resultMsg.date = new Date();
        resultMsg.probeModel = this.parameterStore.getProbe().getTypeName();
        resultMsg.serialNumber = this.parameterStore.getProbe().getLabel();
        // Beam label and beam setup are looked up for the current transducer tag.
        resultMsg.transducerName = this.parameterStore.getProbe().getBeam(this.transTag).getLabel();
        resultMsg.beamSetupId = this.parameterStore.getBeamSetup(this.transTag).getName();
        // steerDegree is 0 when compounding was off, since process then passes its default
        // tempFloat.
        BData bData = this.buildBData(bArray1, bArray2);
        bData.steerDegree = steer;
        // Each mode adds its entries only when its data is present: B and BM need a mapped image,
        // BC, BP and BD need the suffix data. Any other mode, or missing data, returns a message
        // holding only the header fields set above.
        if (tempMode.equals(DeviceBase.ImageMode.MODE_B.toString())) {
            if (bData.image != null) {
                bData.image = defaultLayout.encode(bData.image);
                bData.enhancedImage = defaultLayout.encode(bData.enhancedImage);
                resultMsg.data.put("b_data", bData);
            }
        }else if (tempMode.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
            if (bData.image != null) {
                bData.image = defaultLayout.encode(bData.image);
                bData.enhancedImage = defaultLayout.encode(bData.enhancedImage);
                resultMsg.data.put("b_data", bData);
                Properties.BmLineProperty bmLine = (Properties.BmLineProperty)this.parameterStore.getPropertyAt(DeviceBase.SystemItem.BM_LINE.toString(), this.transTag);
                // In BM mode the message is replaced by the one ScanResult.create builds from it
                // and the BM line; the BM line property must exist.
                resultMsg = ScanResult.create(resultMsg, bmLine.getLine());
            }
        }else if (tempMode.equals(DeviceBase.ImageMode.MODE_BC.toString())) {
            if (bArray3!= null) {
                // The color data is built before the B images are encoded, so sessionInfo.apply
                // receives the B data while it still holds mapped, unencoded images.
                ColorData cData2 = this.buildColorData(bData, bArray3);
                bData.image = defaultLayout.encode(bData.image);
                bData.enhancedImage = defaultLayout.encode(bData.enhancedImage);
                // Color pixels are decoded while the B images are encoded, so the two parts of one
                // message go through opposite layout steps.
                cData2.pixels = defaultLayout.decode(cData2.pixels);
                cData2.setViewerBox();
                resultMsg.data.put("b_data", bData);
                resultMsg.data.put("color_data", cData2);
            }
        }else if (tempMode.equals(DeviceBase.ImageMode.MODE_BP.toString())) {
            if (bArray3 != null) {
                // As in color mode, the power data is built and filtered before the B images are
                // encoded.
                PowerData pData2 = this.buildPowerData(bData, bArray3);
                bData.image = defaultLayout.encode(bData.image);
                bData.enhancedImage = defaultLayout.encode(bData.enhancedImage);
                pData2.pixels = defaultLayout.decode(pData2.pixels);
                pData2.setViewerBox();
                resultMsg.data.put("b_data", bData);
                resultMsg.data.put("power_data", pData2);
            }
        }else if (tempMode.equals(DeviceBase.ImageMode.MODE_BD.toString())) {
            if (bArray3!= null) {
                // PW data is built from the suffix bytes before the B images are encoded, and both
                // go into the message under separate keys.
                PwData pData1 = this.buildPwData(bData, bArray3);
                bData.image = defaultLayout.encode(bData.image);
                bData.enhancedImage = defaultLayout.encode(bData.enhancedImage);
                resultMsg.data.put("b_data", bData);
                resultMsg.data.put("pw_data", pData1);
            }
        }
        return resultMsg;
    }

}

/*
 * Turns one raw probe packet into a frame message and hands it to the dispatcher's listener.
 * process loads the parameter map for the transducer index in params "tag" and parses the packet
 * for the current scan mode. It can then run the compound or biopsy-enhance filter and the image
 * scaler. buildFrame assembles a Message2 whose payload depends on the mode string, reading
 * display settings from properties looked up by name and transducer index. The fields context,
 * currentMode and compoundFilter persist between calls: context is replaced on every process call,
 * and compoundFilter is recreated by probeMeter only when the mode changes. The build methods read
 * this.context, so it must be set before any of them runs.
 */
package app.probe;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;
import app.imaging.ImageScaler;
import app.probe.DeviceBase.ColorParam;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.ImageMode;
import app.probe.DeviceBase.PowerParam;
import app.probe.DeviceBase.SystemItem;
import app.probe.ImagingSettings.*;
import app.probe.Properties.*;
import app.probe.PulseWaveParams.*;

public class RawDataProcessor extends BaseProcessor {
	
	/**
	 * Read only by buildPwData, which writes the PW buffer into it and then reads the line and
	 * auxiliary data back, so writeBuffer must come before the reads.
	 */
	public BufferSource2 postProcessor;
	public SystemInfo systemInfo;
	/**
	 * Replaced on every process call by the dispatcher's parameters for that transducer index.
	 */
	public Map<String, DeviceBase> modeParams = new HashMap<>();
	/**
	 * Mode for which compoundFilter was last created; null until the first packet arrives while
	 * probeMeter is set.
	 */
	public String currentMode;
	public ProbeMeter probeMeter;
	/**
	 * When null, compound and biopsy enhancement are both switched off for the frame, whatever the
	 * settings say.
	 */
	public Compounder compoundFilter;
	/**
	 * Maps the raw B-mode bytes to the image stored in BData.
	 */
	public ColorMap paramLookup = ColorMap.DEFAULT;
	public PacketDecoder decoder;
	/**
	 * Encodes the B image and enhanced image in every mode, and decodes the colour and power
	 * pixels after they are built.
	 */
	public PayloadCodec payloadCodec = ByteInterleaver.INSTANCE;
	/**
	 * Optional; without it no enhanced image is produced and the enhanced image is null.
	 */
	public ImageScaler imageEnhancer;
	public PathResolver frameFilter;
	/**
	 * Filters the power frame at the end of buildPowerData.
	 */
	public FrameFilter scanBuffer;
	/**
	 * Set from the sensor argument on each process call; all property lookups go through it.
	 */
	public ImageDispatcher context;
	public float gain;
	
	/**
	 * params must hold an Integer under "tag", and a Float under "compound_steer_degree" whenever
	 * compound or biopsy enhancement is in effect, because those casts unbox without null checks.
	 * Returns without output when the packet cannot be parsed, logs an error when the filter
	 * yields null, and otherwise sends the frame to the listener under "raw_image".
	 */
	@Override
	public void process(byte[] data, Map<String, Object> params, DefaultSensor context) {
	
		// The sensor must be an ImageDispatcher; its keys choose which values extractValues pulls
		// from the mode parameters, including the mode string.
		String[] keys = ((ImageDispatcher)context).paramKeys();

		this.context = (ImageDispatcher)context;
		int transIndex = (int)params.get("tag");
		this.modeParams = this.context.loadParams(transIndex);
		Map<String, Object> items = this.context.store.extractValues(keys, modeParams);
		
		String mode = (String)items.get(SystemItem.MODE.toString());
		// May be null for a transducer without the compound feature; it is checked before use.
		CompoundSetting setting = (CompoundSetting)this.context.getPropertyAt(ImageFeature.COMPOUND.toString(), transIndex);

		// Recreate the filter whenever the scan mode changes
		if(probeMeter != null) {
			// The null branch creates the first filter; without it the equals call below would
			// throw on the first packet. After that, a new filter is made only when the mode
			// string differs from the last one.
			if(currentMode == null) {
				currentMode = mode;
				compoundFilter = probeMeter.create(mode);
			}
			
			if(!currentMode.equals(mode)) {
				currentMode = mode;
				compoundFilter = probeMeter.create(mode);
			}
		}
		
		boolean enabled;
		// A missing key counts as disabled.
		if(params.containsKey("compound_enabled")) {
			enabled = (boolean)params.get("compound_enabled");
		}else{
			enabled = false;
		}

		boolean isCompound = false;
		float steerDegree = 0.0f;
		
		// Compound needs the setting, the flag, setting.isSet() and an existing filter. Example:
		// isSet() is true but compoundFilter is null, so isCompound becomes false and steerDegree
		// stays 0.
		if(setting != null && enabled) {
			isCompound = setting.isSet();
			if(compoundFilter == null) {
				isCompound = false;
			}
			
			if(isCompound) {
				steerDegree = (float)params.get("compound_steer_degree");
			}
			
		}
		  
		ZoomProperty coordSource = (ZoomProperty)this.context.getPropertyAt(SystemItem.ZOOM.toString(), transIndex); 
		
		// The current zoom index is passed to the filter.
		int zoom = coordSource.getCurrent(); 
		
		Map<String, Object> code = this.systemInfo.parse(data, mode);
		
		// A null parse result drops the packet with nothing sent.
		if(code == null) {
			return;
		}
		
		// Raw B-mode buffer; it becomes the filtered frame below when filtering applies.
		byte[] raw = (byte[])code.get("b_data");
		byte[] suffix = null;
		
		boolean enhanced = false;
		float limitA = 0.0f;
		float limitB = 0.0f;
		// Biopsy enhancement needs the setting present and ready and the flag set. It then reads
		// the steer degree from params even when compound is off, and takes both limits from the
		// setting.
		AngleSetting angle = (AngleSetting)this.context.getPropertyAt(ImageFeature.BIOPSY_ENHANCE.toString(), transIndex);
		if(angle != null) {
			if(angle.isReady()) {	
				boolean enjoy;
				if(params.containsKey("biopsy_enhance_enabled")) {
					enjoy = (boolean)params.get("biopsy_enhance_enabled");
				}else{
					enjoy = false;	
				}
				if(enjoy) {
					enhanced = true;
					steerDegree = (float)params.get("compound_steer_degree");
					limitA = angle.getOffsetY();
					limitB = angle.getLimitB();
				}
			}
		}
		
		// As with compound, enhancement is kept only when a filter exists.
		if(enhanced && compoundFilter != null) {
 			enhanced = true;
		}else{
			enhanced = false;
		}
		
		// One filter call handles both effects, with the two flags choosing which to apply; when
		// neither is set, raw passes through unchanged.
		if(isCompound  || enhanced) {
			raw = compoundFilter.apply(raw, steerDegree, zoom, mode, isCompound, enhanced, limitA, limitB);
		}
	
		// raw is null when the filter returns null or the parsed map has no "b_data".
		if(raw != null) {
			
			DeviceBase source = this.context.getPropertyAt(ImageFeature.IMAGE_ENHANCE.toString(), transIndex);
			ImageEnhanceSetting frameCard = null;
			if(source != null) {
				frameCard = (ImageEnhanceSetting)source;
			}
			
			// The level defaults to 0 when the setting is absent; only a level above 0 with an
			// enhancer present yields an enhanced buffer, scaled to the base width and height.
			int imageEnhance = 0;
			if(frameCard != null) {
				imageEnhance = frameCard.getMid();
			}
			
			byte[] interleave = null;
			if(imageEnhancer != null && imageEnhance > 0) {
				BaseProperty info = (BaseProperty)this.context.getPropertyAt(SystemItem.BASE.toString(), transIndex);
	 			interleave = imageEnhancer.scale(raw, info.getWidth(), info.getHeight(), imageEnhance);				
			}
		
			// The suffix buffer becomes the colour, power or PW input in buildFrame; it stays null
			// when the key is absent.
			if(code.containsKey("suffix_data")) {
				suffix = (byte[])code.get("suffix_data");
			}
		
			Map<String, Object> misc = null;
			if(code.containsKey("miscs")) {
				misc = (Map<String, Object>)code.get("miscs");
			}
			
			Message2 rawImage = buildFrame(raw, interleave, suffix, misc, transIndex, mode, steerDegree); 
			
			// The sensor value is copied into the frame's data map.
			if(params.containsKey("sensor")) {
				rawImage.data.put("sensor", params.get("sensor"));
			}
			
			// Without a listener the built frame is discarded.
			if(this.context.listener != null) {
				Map<String, Object> rawData = new HashMap<>();
				rawData.put("raw_image", rawImage);
				this.context.listener.onValues(rawData);
			} 
		} else {
			Log.e("TTTT","processRawData compound error");
		} 
		
	}
	
	/**
	 * Maps the raw bytes through paramLookup and copies the geometry, gray map, gain and zoom
	 * values from the transducer's properties. The extra settings are filled only when a
	 * DYNAMIC_RANGE setting exists. In that case the harmonic, focus and compound settings must
	 * exist too, since they are used without null checks.
	 */
	public BData buildBData(byte[] raw, byte[] otherBuff, int transIndex) {
		BData imageData = new BData();
	    imageData.image = paramLookup.map(raw);
		imageData.enhancedImage = otherBuff; 
		BaseProperty info = (BaseProperty)this.context.getPropertyAt(SystemItem.BASE.toString(), transIndex);
		imageData.width = info.getWidth();
		imageData.height = info.getHeight();
		imageData.offsetX = info.getOffsetX();
		imageData.offsetY = info.getOffsetY();
		// The viewers read the frame's geometry as its line and sample counts.
		imageData.lineCount = imageData.width;
		imageData.sampleCount = imageData.height;
		GrayMapProperty grayMapSetting = (GrayMapProperty)this.context.getPropertyAt(SystemItem.GRAY_MAP.toString(), transIndex);
		int[] setting2 = grayMapSetting.getGrayMap();
		imageData.grayMap = setting2;
		GainProperty settings = (GainProperty)this.context.getPropertyAt(SystemItem.GAIN.toString(), transIndex);
		double value = settings.width();
		imageData.gain = value;
		ZoomProperty zoomSetting = (ZoomProperty)this.context.getPropertyAt(SystemItem.ZOOM.toString(), transIndex);
		// The same current zoom index selects offset, depth and spacing, so the three values stay
		// consistent with each other.
		int current = zoomSetting.getCurrent();
		imageData.offset = zoomSetting.getOutput(current);
		imageData.depth = zoomSetting.getStep(current);
		imageData.spacing = zoomSetting.getRatio(current);
		DynamicRangeSetting dynamicSetting = (DynamicRangeSetting)this.context.getPropertyAt(ImageFeature.DYNAMIC_RANGE.toString(), transIndex);
		if(dynamicSetting != null) {
			imageData.hasSettings = true;
			imageData.dynamicRange = dynamicSetting.getCodeB();
			// The enhancement level is read only when an enhanced image exists, and the
			// IMAGE_ENHANCE property must then be present.
			if(imageData.enhancedImage != null) {
				imageData.enhanceLevel = ((ImageEnhanceSetting)this.context.getPropertyAt(ImageFeature.IMAGE_ENHANCE.toString(), transIndex)).getMid();
			}
			HarmonicSetting harmonicSetting = (HarmonicSetting)this.context.getPropertyAt(ImageFeature.HARMONIC.toString(), transIndex);
			imageData.harmonic = harmonicSetting.isActive();
			imageData.harmonicRatio = harmonicSetting.getRatio(harmonicSetting.isActive());
			FocusSetting focusSetting = (FocusSetting)this.context.getPropertyAt(ImageFeature.FOCUS.toString(), transIndex);
			imageData.hasSettings = true;
			imageData.focus = focusSetting.getRowValues(focusSetting.getRows());
			CompoundSetting compoundFrequency = (CompoundSetting)this.context.getPropertyAt(ImageFeature.COMPOUND.toString(), transIndex);
			boolean isSet = compoundFrequency.isSet();
			imageData.compound = isSet;
		}
		return imageData;
	}
	
 	/**
 	 * Fills ColorData from the colour properties for the transducer, then passes it with the B
 	 * data and the PRF index to decoder.apply, whose result is returned. decoder must be set. The
 	 * quadrangle's getY gives the width, getZValue the height, getX and getY0Value the offsets.
 	 */
 	public ColorData buildColorData(BData d_data, byte[] buffer, int transIndex) {
		ColorData color = new ColorData();
		ColorF0Samples srcCard2 = (ColorF0Samples)this.context.getPropertyAt(ColorParam.COLOR_F0.toString(), transIndex);
		float gainValue = srcCard2.getF0();
		color.gain = gainValue;
		ColorPowerGain srcCard3 = (ColorPowerGain)this.context.getPropertyAt(ColorParam.COLOR_POWER_GAIN.toString(), transIndex);
		int countValue = srcCard3.getGain();
		color.count = countValue;
		ColorPowerWf srcCard4 = (ColorPowerWf)this.context.getPropertyAt(ColorParam.COLOR_POWER_WF.toString(), transIndex);
		int modeValue = srcCard4.getWallFilter();
		color.mode = modeValue;
		ColorPowerPrf srcCard5 = (ColorPowerPrf)this.context.getPropertyAt(ColorParam.COLOR_POWER_PRF.toString(), transIndex);
		// The PRF index, not the looked-up value, is what decoder.apply receives.
		int angleCount = srcCard5.getIndex();
		color.angleCount = srcCard5.getValue(angleCount);
		ColorPowerFocus srcCard6 = (ColorPowerFocus)this.context.getPropertyAt(ColorParam.COLOR_POWER_FOCUS.toString(), transIndex);
		int focus = srcCard6.getRows();
		color.angles = srcCard6.getRowValues(focus);
		ColorPowerQuadrangle srcCard7 = (ColorPowerQuadrangle)this.context.getPropertyAt(ColorParam.COLOR_POWER_QUADRANGLE.toString(), transIndex);
		int widthX = srcCard7.getY();
		color.width = widthX;
		int heightY = srcCard7.getZValue();
		color.height = heightY;
		int offsetXx = srcCard7.getX();
		color.offsetX = offsetXx;
		int offsetYy = srcCard7.getY0Value();
		color.offsetY = offsetYy;
		int angleIndex = srcCard7.getSteerIndex();
		color.scale = srcCard7.sampleAt(angleIndex);  
		// Both fields refer to the same array, so a write through one shows through the other;
		// buildPowerData gives each its own copy instead.
		color.pixelsAlt = buffer;
		color.pixels = buffer;
		ColorData colorData =  decoder.apply(color, d_data, angleCount);
		return colorData;
	}
 	
 	/**
 	 * Fills PwData from the PW properties for the transducer and derives line and auxiliary data
 	 * from postProcessor, which must be set.
 	 */
 	public PwData buildPwData(BData d_data, byte[] buffer, int transIndex) {
		PwData pwData = new PwData();
		F0Samples srcCard2 = (F0Samples)this.context.getPropertyAt(PowerParam.PW_F0.toString(), transIndex);
		int value7 = srcCard2.getSampleCount();
		pwData.f0Samples = value7;
		Prf prf = (Prf)this.context.getPropertyAt(PowerParam.PW_PRF.toString(), transIndex);	
		int current = prf.getIndex();
		pwData.prf = prf.getValue(current);
		double valueA = prf.getScale(current);
		pwData.prfValue = valueA;
		double valueB = prf.getRange(current);
		pwData.prfAlt = valueB; 
		Focus srcCard4 = (Focus)this.context.getPropertyAt(PowerParam.PW_FOCUS.toString(), transIndex);
		int focusAt = srcCard4.getRows();
		pwData.focus = srcCard4.getRowValues(focusAt);
		Steer srcCard5 = (Steer)this.context.getPropertyAt(PowerParam.PW_STEER.toString(), transIndex);
		int index = srcCard5.getSteerIndex();
		pwData.steer = srcCard5.getSteerValue(index);
		Gain pwGain = (Gain)this.context.getPropertyAt(PowerParam.PW_GAIN.toString(), transIndex);
		int gainValue = pwGain.getGain();
		pwData.gain = gainValue;
		DynamicRange gainDynamicRange = (DynamicRange)this.context.getPropertyAt(PowerParam.PW_DYNAMIC_RANGE.toString(), transIndex);
		int dr = gainDynamicRange.getCodeB();
		pwData.dynamicRange = dr;
		Volume vol = (Volume)this.context.getPropertyAt(PowerParam.PW_VOLUME.toString(), transIndex);
		double minimum = vol.getMin();
		pwData.volumeMin = minimum;
		double maximum = vol.getMax();
		// The cast truncates the maximum; for example 12.9 becomes 12. The angle below is
		// truncated the same way.
		pwData.volumeMax = (int)maximum;
		int valueVol = vol.getIndex();
		pwData.volumeValue = vol.scaleAt(valueVol);
		double scale = vol.scale;
		pwData.volumeScale = scale;
		Angle srcCard10 = (Angle)this.context.getPropertyAt(PowerParam.PW_ANGLE.toString(), transIndex);
		double angle = srcCard10.getAngle();
		pwData.angle = (int)angle;
		pwData.pixels = buffer;
		// The buffer must be written before either read, because both reads come from what was
		// written.
		postProcessor.writeBuffer(buffer);
		pwData.lineData = postProcessor.readSecond();
		pwData.auxData = postProcessor.readFirst();
	    return pwData;
	}

	/**
	 * Fills PowerData from the colour-power properties and runs it through scanBuffer with the B
	 * data and PRF index. buffer must be non-null, since its length sizes the copies.
	 */
	public PowerData buildPowerData(BData d_data, byte[] buffer, int transIndex) {
		PowerData imageData = new PowerData();
		ColorPowerGain srcCard = (ColorPowerGain)this.context.getPropertyAt(ColorParam.COLOR_POWER_GAIN.toString(), transIndex);
		int gain = srcCard.getGain();
		imageData.gain = (double)gain;
		ColorPowerWf srcCard2 = (ColorPowerWf)this.context.getPropertyAt(ColorParam.COLOR_POWER_WF.toString(), transIndex);
		int mode = srcCard2.getWallFilter();
		imageData.mode = mode; 
		ColorPowerPrf srcCard3 = (ColorPowerPrf)this.context.getPropertyAt(ColorParam.COLOR_POWER_PRF.toString(), transIndex);
		int angleCount = srcCard3.getIndex();
		imageData.angleCount = (double)srcCard3.getValue(angleCount);
		ColorPowerFocus srcCard4 = (ColorPowerFocus)this.context.getPropertyAt(ColorParam.COLOR_POWER_FOCUS.toString(), transIndex);
		int angleSize = srcCard4.getRows();
		float[] angles = srcCard4.getRowValues(angleSize);
		imageData.angles = angles;
		ColorPowerQuadrangle srcCard5 = (ColorPowerQuadrangle)this.context.getPropertyAt(ColorParam.COLOR_POWER_QUADRANGLE.toString(), transIndex);
		int widthX = srcCard5.getY();
		imageData.width = widthX;
		int heightY = srcCard5.getZValue();
		imageData.height = heightY;
		int offsetXx = srcCard5.getX();
		imageData.offsetX = offsetXx;
		int offsetYy = srcCard5.getY0Value();
		imageData.offsetY = offsetYy;
		int angleIndex = srcCard5.getSteerIndex();
		double scale = srcCard5.sampleAt(angleIndex);
		imageData.scale = scale;
		// pixels and pixelsAlt each get their own copy of buffer, so writes to one leave the other
		// and the caller's array unchanged.
		byte[] pixelsAlt = new byte[buffer.length];
		imageData.pixelsAlt = pixelsAlt;
		imageData.pixels = new byte[buffer.length];
		System.arraycopy(buffer, 0, imageData.pixelsAlt, 0, imageData.pixelsAlt.length);
		System.arraycopy(buffer, 0, imageData.pixels, 0, imageData.pixels.length);
		PowerData powerData = scanBuffer.filterFrame(imageData, d_data, angleCount);	
		return powerData;
	}

	/**
	 * Stamps the time and the probe and beam labels, builds the B data, and then adds
	 * mode-specific data for B, BM, BC, BP and BD. In the colour, power and PW branches, their
	 * data is built before the B image is encoded, so it sees the mapped image. The B image and
	 * enhanced image are encoded in every branch. Finally miscs and trans_index are added to the
	 * data map.
	 */
	public final Message2 buildFrame(byte[] raw, byte[] interlaced, byte[] otherBuff, Map<String, Object> miscs, int transIndex, String mode, float steerDegree) {
		Message2 imageData = new Message2();
		imageData.date = new Date();
		imageData.probeModel = this.context.getProbe().getTypeName();
		imageData.deviceId = this.context.getProbe().getLabel();
		imageData.probeName = this.context.getProbe().getBeam(transIndex).getLabel();
		imageData.modeName = this.context.getBeamSetup(transIndex).getName();
		BData defaultMode = buildBData(raw, interlaced, transIndex);
	    defaultMode.steerDegree = steerDegree;
		if(mode.equals(ImageMode.MODE_B.toString())) {
			defaultMode.image = payloadCodec.encode(defaultMode.image);
			defaultMode.enhancedImage = payloadCodec.encode(defaultMode.enhancedImage);
			Map<String, Object> dataPayload = new HashMap<>();
			dataPayload.put("b_data", defaultMode);
		    imageData.data = dataPayload;
		} else if(mode.equals(ImageMode.MODE_BM.toString())) {
			defaultMode.image = payloadCodec.encode(defaultMode.image);
			defaultMode.enhancedImage = payloadCodec.encode(defaultMode.enhancedImage);
			Map<String, Object> dataPayload = new HashMap<>();
			dataPayload.put("b_data", defaultMode);
		    imageData.data = dataPayload;
		    // The BM line comes from getProperty without a transducer index.
		    BmLineProperty cardMap = (BmLineProperty)this.context.getProperty(SystemItem.BM_LINE.toString());
		    int bmData = cardMap.getLine();
		    // The message returned by ScanResult.create replaces imageData, so the later miscs and
		    // trans_index entries go into its data map.
		    imageData = ScanResult.create(imageData, bmData);  
		} else if(mode.equals(ImageMode.MODE_BC.toString())) {
			ColorData colorMode = buildColorData(defaultMode, otherBuff, transIndex);	
			defaultMode.image = payloadCodec.encode(defaultMode.image);
			defaultMode.enhancedImage = payloadCodec.encode(defaultMode.enhancedImage);
			// Colour pixels are decoded after the decoder has produced them.
			colorMode.pixels = payloadCodec.decode(colorMode.pixels);
			colorMode.setViewerBox();
			Map<String, Object> dataPayload = new HashMap<>();
			dataPayload.put("b_data", defaultMode);
			dataPayload.put("color_data", colorMode);
			imageData.data = dataPayload;
		} else if(mode.equals(ImageMode.MODE_BP.toString())) {
			PowerData powerData = buildPowerData(defaultMode, otherBuff, transIndex);
			defaultMode.image = payloadCodec.encode(defaultMode.image);
			defaultMode.enhancedImage = payloadCodec.encode(defaultMode.enhancedImage);
			powerData.pixels = payloadCodec.decode(powerData.pixels);
			powerData.setViewerBox();
			Map<String, Object> dataPayload = new HashMap<>();
			dataPayload.put("b_data", defaultMode);
			dataPayload.put("power_data", powerData);
			imageData.data = dataPayload;
		} else if(mode.equals(ImageMode.MODE_BD.toString())) {
			PwData pwData = buildPwData(defaultMode, otherBuff, transIndex);
			defaultMode.image = payloadCodec.encode(defaultMode.image);
			defaultMode.enhancedImage = payloadCodec.encode(defaultMode.enhancedImage);
			Map<String, Object> dataPayload = new HashMap<>();
			dataPayload.put("b_data", defaultMode);
			dataPayload.put("pw_data", pwData);
			imageData.data = dataPayload;
		}
		
		// Miscellaneous values from the parsed packet are attached only when present.
		if(miscs != null) {
			imageData.data.put("miscs", miscs);
		}
		
		imageData.data.put("trans_index", transIndex);
		return imageData;
	}
	
}

/*
 * Turns each raw probe frame into a Message2 for the session's listener. process reads the mode
 * and feature settings from the session it is given, and mapBuilder splits the frame into B data,
 * a suffix payload and extra values. Compounding or biopsy enhancement can then run through a
 * mode-specific compounder, followed by a scaling step, before buildFrame is called. buildFrame
 * fills a BData from the settings and, depending on the mode, adds colour, power or pulse-wave
 * data through the matching builder before encoding the images. parameterStore is set at the start
 * of process and read by every builder, while lastMode, compoundSteer and cachedProcessed persist
 * across frames.
 */
package app.probe;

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

/**
 * 图像数据处理
 */
public class ImageFrameProcessor extends BaseProcessor {
    /**
     * Buffer that buildPwData writes each pulse-wave payload into before reading its two views
     * back.
     */
    public BufferSource2 rendererState;
    /**
     * Splits raw frame bytes for a mode into a map with "b_data", "suffix_data" and "miscs"
     * entries.
     */
    public SystemInfo mapBuilder;
    /**
     * Maps B data bytes in buildBData before they are stored on the frame record.
     */
    public ColorMap defaultMode = ColorMap.DEFAULT;
    /**
     * Encodes B images and decodes colour and power pixels in buildFrame.
     */
    public PayloadCodec defaultLayout = ByteInterleaver.INSTANCE;

    /**
     * Last compounded or enhanced B frame. It is reused in BD mode when the single-task limit is
     * reached, and cleared on any frame where neither compounding nor biopsy enhancement is on.
     */
    public byte[] cachedProcessed;
    /**
     * Session of the frame being processed, replaced on every process call; every builder reads
     * its settings from here.
     */
    public ProbeSession parameterStore;

    public PathResolver outputSink;
    /**
     * Finishes power data in buildPowerData.
     */
    public FrameFilter layoutCache;
    /**
     * Creates a compounder for a mode string; while it is null, process leaves compoundSteer
     * unchanged.
     */
    public ProbeMeter compoundFactory;
    public ImageScaler imageScaler;
    
    /**
     * Compounder for lastMode, recreated by process whenever the mode string changes.
     */
    public Compounder compoundSteer;
    public String lastMode;
    
    public byte[] lastRawData;
    
    /**
     * Finishes colour data in buildColorData.
     */
    public PacketDecoder sessionInfo;

    @Override
    public void process(byte[] rawData, Map<String, Object> metadata, DefaultSensor renderer) {
	// The renderer must be a ProbeSession, or the cast throws ClassCastException.
	this.parameterStore = (ProbeSession) renderer;
	
	String modeStr;
	String defaultMode = DeviceBase.ImageMode.MODE_B.toString();
	Properties.ModeProperty modeProperty = (Properties.ModeProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.MODE.toString());
    	// Without a mode property the frame is treated as B mode.
    	if(modeProperty!=null)modeStr = modeProperty.getValue4();
    	else modeStr = defaultMode;
    	
    	// A null metadata map skips the whole frame: there is no compounding, no message and no
    	// listener call.
    	if(null!=metadata){
    		ImagingSettings.CompoundSetting compoundInfo = (ImagingSettings.CompoundSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.COMPOUND.toString());
    		if(this.compoundFactory!=null){
	    		// The compounder is created on the first frame and again whenever the mode string
	    		// changes. For example, B followed by BC creates a new one, while repeated frames
	    		// in the same mode keep the existing compounder.
	    		if(this.lastMode==null) {	
	    			this.lastMode = modeStr;
				this.compoundSteer = this.compoundFactory.create(modeStr);
			}
	        	if(!this.lastMode.equals(modeStr)) {			
	        		this.lastMode = modeStr;
	        		this.compoundSteer = this.compoundFactory.create(modeStr);
	        	}  
    		}
	    	
	    	
	    	// An absent flag counts as false; a present one must be a Boolean, or the cast throws
	    	// ClassCastException.
	    	boolean compoundEnabled = metadata.containsKey("compound_enabled")?(boolean) metadata.get("compound_enabled"):false;
	    	boolean enableCompound=false;
	    	float steer=0.0f;
	    	// Compounding needs the compound setting to exist and be set, the frame flag to be on,
	    	// and a compounder to exist. Only then is "compound_steer_degree" read, and it must
	    	// hold a Float: a missing entry throws NullPointerException on unboxing.
	    	if(null != compoundInfo && compoundEnabled){
	    		enableCompound = compoundInfo.isSet() && this.compoundSteer!=null ;
	    		if(enableCompound) {
	    			steer = (float) metadata.get("compound_steer_degree");
	    		}
	    	}
	    	
    		// The zoom property must exist; its current index is passed to the compounder.
    		int zoom = ((Properties.ZoomProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.ZOOM.toString())).getCurrent() ;
    		// A null descriptor drops the frame.
    		Map<String, Object> descriptor = this.mapBuilder.parse(rawData, modeStr);
    		if(descriptor != null) { 
	    		byte[] data = (byte[]) descriptor.get("b_data"); 
	    		
	    		boolean enableBiopsy = false;    	
	    		float bpb0 = 0.0f;
	    		float bpb1 = 0.0f;
	    		ImagingSettings.AngleSetting aDatabiopsyEnhance = (ImagingSettings.AngleSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.BIOPSY_ENHANCE.toString());
	    		// Biopsy enhancement needs the angle setting to be ready and its frame flag to be
	    		// on. It reads the steer angle from the same metadata key as compounding and takes
	    		// the two offsets from the setting.
	    		if(null!=aDatabiopsyEnhance){
	    			boolean eh = aDatabiopsyEnhance.isReady();	
	    			if(eh){
	    				boolean isBpbbiopsy = metadata.containsKey("biopsy_enhance_enabled")?(boolean) metadata.get("biopsy_enhance_enabled"):false;
	    				if(isBpbbiopsy){
	    					enableBiopsy=true;
	    					steer = (float) metadata.get("compound_steer_degree");
	    					bpb0 = aDatabiopsyEnhance.getOffsetY();			
	    					bpb1 = aDatabiopsyEnhance.getLimitB();			
	    				}
	    			}
	    		}
	    		// Without a compounder, biopsy enhancement is dropped even when requested, just as
	    		// compounding is.
	    		enableBiopsy = enableBiopsy && this.compoundSteer!=null;
	    		
	    		if(enableCompound || enableBiopsy)
	    		{
		    		boolean pwSingleTaskRi = false;
	    			Properties.ModeProperty modePropertyRi = (Properties.ModeProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.MODE.toString());
		    		// Only BD mode counts single tasks. Each frame with the task active advances
		    		// its counter, and once the limit is reached the compounder is skipped.
		    		if(modeStr.equals(DeviceBase.ImageMode.MODE_BD.toString())){
		    			PulseWaveParams.SingleTask pwSingleTask = (PulseWaveParams.SingleTask) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_SINGLE_TASK.toString());
		    			if(pwSingleTask.isActive()) 
		    				pwSingleTask.increment();	    				
		    			pwSingleTaskRi = pwSingleTask.isLimitReached();
		    		}
		    		// BD模式单任务达到上限时复用上一次的合成结果
		    		if( pwSingleTaskRi ) {
		    			// If there is no cached frame yet, the freshly parsed data goes out
		    			// unprocessed.
		    			if(null != this.cachedProcessed) data = this.cachedProcessed;
		    		}
		    	else{
		    		
		    		this.lastRawData = data;
		    		// The compounder receives both flags, so one call handles compounding, biopsy
		    		// enhancement or both. Its result is cached for reuse and becomes the frame's
		    		// B data.
		    		this.cachedProcessed = compoundSteer.apply(data, steer, zoom, modeStr, enableCompound, enableBiopsy, bpb0, bpb1);
		    		data = this.cachedProcessed;
		    		
		    		}
	    		}else{
	    			// Clearing the cache here means a later BD reuse can only return a frame made
	    			// while processing was on, never one from before it was switched off.
	    			this.cachedProcessed=null;
	    		}
	    		
	    		// A null result from the compounder also drops the frame.
	    		if(null != data){
		    		byte[] enhanceData = null;
		    		ImagingSettings.ImageEnhanceSetting enhanceSetting = (ImagingSettings.ImageEnhanceSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString());
		    		// Enhancement runs only when a scaler is set and the setting's mid level is
		    		// above zero; a missing setting counts as 0. The scaler receives the base
		    		// width and height, so the base property must exist in that case.
		    		int m = null != enhanceSetting ? enhanceSetting.getMid() : 0;
		    		if(null != this.imageScaler 
		    				&& 0 < m) {				
		    			Properties.BaseProperty measureInfo = (Properties.BaseProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.BASE.toString());
		    			int w = measureInfo.getWidth();
		    			int h = measureInfo.getHeight();
		    			enhanceData = this.imageScaler.scale(data, w, h, m);
		    		}    		
		    		// The enhanced image goes to buildFrame as cData and ends up as
		    		// BData.enhancedImage. The suffix payload goes as pData, which is the colour,
		    		// power or pulse-wave input.
		    		byte[] suffix = (byte[]) descriptor.get("suffix_data");
		    		
		    		Map<String, Object> miscs = (Map<String, Object>) descriptor.get("miscs");   		
		    		Message2 message = buildFrame(data, enhanceData, suffix, miscs, modeStr,steer);
		    		// Without a listener the built message is discarded; otherwise it is sent
		    		// alone under the key "raw_image".
		    		if(null != this.parameterStore.listener) {
		    			Map<String, Object> notification = new HashMap<String, Object>();
		    			notification.put("raw_image", message);
		    			
		    			this.parameterStore.listener.onValues(notification);
		    		} 
	    		}   		
    		} 	
    	}	
    }
    
    /**
     * Builds the B frame record from the mapped image, the enhanced image passed in as suffix, and
     * geometry and zoom values from the session. The imaging feature settings are added only when
     * a dynamic-range setting exists.
     */
    public BData buildBData(byte[] bData, byte[] suffix) {
    	byte[] data = this.defaultMode.map(bData);
    	
    	BData b = new BData();
	b.image = data;
	b.enhancedImage = suffix;
	
	Properties.BaseProperty measureInfo = (Properties.BaseProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.BASE.toString());
	b.width = measureInfo.getWidth();
	b.height = measureInfo.getHeight();
	b.offsetX = measureInfo.getOffsetX();
	b.offsetY = measureInfo.getOffsetY();
	// The viewers read the frame's geometry as its line and sample counts.
	b.lineCount = b.width;
	b.sampleCount = b.height;
	
	b.grayMap = ((Properties.GrayMapProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.GRAY_MAP.toString())).getGrayMap();
	b.gain = ((Properties.GainProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.GAIN.toString())).width();
	
	Properties.ZoomProperty zoom = (Properties.ZoomProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.ZOOM.toString());
	// Depth, spacing and offset all come from the zoom's current index.
	b.depth = zoom.getStep(zoom.getCurrent());
	b.spacing = zoom.getRatio(zoom.getCurrent());
	b.offset = zoom.getOutput(zoom.getCurrent());
	
	ImagingSettings.DynamicRangeSetting recipe = (ImagingSettings.DynamicRangeSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString());
    	// With no dynamic-range setting, hasSettings keeps its default and none of the feature
    	// fields below are filled. When that setting exists, the harmonic, focus and compound
    	// settings must exist too, or the calls on them throw NullPointerException.
    	if(null != recipe) {
    		b.hasSettings = true; 
    		b.dynamicRange = recipe.getCodeB();
    		
    		// The enhancement level is recorded only when an enhanced image comes with the frame.
    		if(null != suffix) {
    			b.enhanceLevel = ((ImagingSettings.ImageEnhanceSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString())).getMid();
    		} 
    		
    		ImagingSettings.HarmonicSetting harmonic = (ImagingSettings.HarmonicSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.HARMONIC.toString());
    		b.harmonic = harmonic.isActive();
    		// The ratio is looked up by the harmonic on/off state.
    		b.harmonicRatio = harmonic.getRatio(harmonic.isActive());
    		
    		ImagingSettings.FocusSetting focus = (ImagingSettings.FocusSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.FOCUS.toString());
    		b.hasSettings = true;
    		b.focus = focus.getRowValues(focus.getRows());
    		
    		ImagingSettings.CompoundSetting compound = (ImagingSettings.CompoundSetting) this.parameterStore.getProperty(DeviceBase.ImageFeature.COMPOUND.toString());
    		b.compound = compound.isSet();
    	}
    	
    	return b;
    }
    
    /**
     * Collects colour-flow settings and passes them with the B data and PRF index to sessionInfo.
     * pixelsAlt and pixels start as the same array; buildPowerData gives each its own copy. The
     * box goes under the names the filter and the viewers read: its first and last line (width,
     * height) and its top and bottom sample (offsetX, offsetY); the centre frequency is gain, the
     * PRF angleCount and the colour gain count, as ColorScalePanel reads them.
     */
    public ColorData buildColorData(BData bData, byte[] cData) {
	ColorData cDataCondition = new ColorData();
	cDataCondition.gain = ((PulseWaveParams.ColorF0Samples) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_F0.toString())).getF0();
	cDataCondition.count = ((PulseWaveParams.ColorPowerGain) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString())).getGain();
	
	cDataCondition.wallFilter = ((PulseWaveParams.ColorPowerWf) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_WF.toString())).getWallFilter();
	PulseWaveParams.ColorPowerPrf prf = (PulseWaveParams.ColorPowerPrf) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
    	// PRF value at the current index; the same index is passed to sessionInfo below.
    	cDataCondition.angleCount = prf.getValue(prf.getIndex());
    	
    PulseWaveParams.ColorPowerFocus cFocus = (PulseWaveParams.ColorPowerFocus) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
	cDataCondition.focus = cFocus.getRowValues(cFocus.getRows());
	PulseWaveParams.ColorPowerQuadrangle region = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());
	cDataCondition.width = region.getY();
	cDataCondition.height = region.getZValue();
	cDataCondition.offsetX = region.getX();
	cDataCondition.offsetY = region.getY0Value();
	// Steer value at the quadrangle's current steer index.
	cDataCondition.steer = region.getSteerValue(region.getSteerIndex());
	cDataCondition.pixelsAlt = cData;
	cDataCondition.pixels = cData;
	
	return this.sessionInfo.apply(cDataCondition, bData, prf.getIndex());
    }
    
	/**
	 * Collects pulse-wave settings into a PwData, reading the PRF value, scale and range at the
	 * same current PRF index, and takes the line and auxiliary data from rendererState.
	 */
	public PwData buildPwData(BData bData, byte[] pData) {
		PwData pDataCondition = new PwData();
		pDataCondition.f0 = ((PulseWaveParams.F0Samples) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_F0.toString())).getF0();
		PulseWaveParams.Prf prf = (PulseWaveParams.Prf) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_PRF.toString());
		pDataCondition.prf = prf.getValue(prf.getIndex());
		pDataCondition.scale = prf.getScale(prf.getIndex());
		pDataCondition.range = prf.getRange(prf.getIndex());
		
		PulseWaveParams.Focus focus = (PulseWaveParams.Focus) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_FOCUS.toString());
		pDataCondition.focus = focus.getRowValues(focus.getRows());
		
		PulseWaveParams.Steer steer = (PulseWaveParams.Steer) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_STEER.toString());
		pDataCondition.steer = steer.getSteerValue(steer.getSteerIndex());
		pDataCondition.gain = ((PulseWaveParams.Gain) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_GAIN.toString())).getGain();
		pDataCondition.dynamicRange = ((PulseWaveParams.DynamicRange) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString())).getCodeB();
		
		PulseWaveParams.Volume volume = (PulseWaveParams.Volume) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_VOLUME.toString());
		pDataCondition.start = volume.getStart();
		pDataCondition.length = (int) volume.getLength();
		pDataCondition.depth = volume.getDepthValue(volume.getDepthIndex());
		pDataCondition.line = volume.getLine();
			
		pDataCondition.data = pData;
		PulseWaveParams.Angle angle = (PulseWaveParams.Angle) this.parameterStore.getProperty(DeviceBase.PowerParam.PW_ANGLE.toString());
		// The cast drops any fractional part, for example 59.9 becomes 59.
		pDataCondition.angle = (int) angle.getAngle();
		
		// The payload is written first and both views are read afterwards, the second before the
		// first. rendererState must be set, or this throws NullPointerException.
		this.rendererState.writeBuffer(pData);
		pDataCondition.lineData = rendererState.readSecond();
		pDataCondition.auxData = rendererState.readFirst();
		
		return pDataCondition;
	}

	/**
	 * Mirrors buildColorData for power mode: the power gain goes to gain, the PRF value goes to
	 * prf, and there is no centre frequency or angle count.
	 */
	public PowerData buildPowerData(BData bData, byte[] powerData) {
		PowerData yDataCondition = new PowerData();;
		yDataCondition.gain = ((PulseWaveParams.ColorPowerGain) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString())).getGain();
		
		yDataCondition.wallFilter = ((PulseWaveParams.ColorPowerWf) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_WF.toString())).getWallFilter();
		PulseWaveParams.ColorPowerPrf prf = (PulseWaveParams.ColorPowerPrf) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
		yDataCondition.prf = prf.getValue(prf.getIndex());
		
		PulseWaveParams.ColorPowerFocus focus = (PulseWaveParams.ColorPowerFocus) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
		yDataCondition.focus = focus.getRowValues(focus.getRows());
		PulseWaveParams.ColorPowerQuadrangle region = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getProperty(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());
		yDataCondition.width = region.getY();
		yDataCondition.height = region.getZValue();
		yDataCondition.offsetX = region.getX();
		yDataCondition.offsetY = region.getY0Value();
		yDataCondition.steer = region.getSteerValue(region.getSteerIndex());
	
		// These are two independent copies, so when the filter or buildFrame replaces pixels,
		// pixelsAlt still holds the bytes as received. A null powerData throws NullPointerException.
		yDataCondition.pixelsAlt = new byte[powerData.length];
	    System.arraycopy(powerData, 0, yDataCondition.pixelsAlt, 0, yDataCondition.pixelsAlt.length);
		yDataCondition.pixels = new byte[powerData.length];
		System.arraycopy(powerData, 0, yDataCondition.pixels, 0, yDataCondition.pixels.length);
		
		// layoutCache must be set; it receives the current PRF index, and its result is returned.
		return layoutCache.filterFrame(yDataCondition, bData, prf.getIndex());
	}
    
    /**
     * Builds the outgoing message: a header from the session's probe, beam and setup, then a data
     * map whose entries depend on the mode string.
     */
    public final Message2 buildFrame(byte[] bData, byte[] cData, byte[] pData, Map<String, Object> miscs, String modeStr,float steer) {
	Message2 message = new Message2();
	message.date = new Date();
	message.typeName = this.parameterStore.getProbe().getTypeName();
	message.probeLabel = this.parameterStore.getProbe().getLabel();
	message.probeModel = this.parameterStore.getProbe().model;
	message.beamLabel = this.parameterStore.getCurrentBeam().getLabel();
	message.setupName = this.parameterStore.getScanSetup().getName();
		
	// cData here is the enhanced image and becomes BData.enhancedImage; pData is the mode-specific
	// payload used by the BC, BP and BD branches.
	BData bDataCondition = buildBData(bData, cData);
	bDataCondition.steerDegree = steer;
	// B and BM send only the encoded B record, while BC, BP and BD add a colour, power or
	// pulse-wave record. For any other mode string, no branch assigns message.data.
	if(modeStr.equals(DeviceBase.ImageMode.MODE_B.toString())) {
		bDataCondition.image = this.defaultLayout.encode(bDataCondition.image);
		bDataCondition.enhancedImage = this.defaultLayout.encode(bDataCondition.enhancedImage);
	    Map<String, Object> dataConditionMap = new HashMap<String, Object>();
	    dataConditionMap.put("b_data", bDataCondition);
	   
	    
	    
	    message.data = dataConditionMap;
	} else if(modeStr.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
		bDataCondition.image = this.defaultLayout.encode(bDataCondition.image);
		bDataCondition.enhancedImage = this.defaultLayout.encode(bDataCondition.enhancedImage);
	    Map<String, Object> dataConditionMap = new HashMap<String, Object>();
	    dataConditionMap.put("b_data", bDataCondition);
	    
	    
	    message.data = dataConditionMap;
	    Properties.BmLineProperty limit = (Properties.BmLineProperty) this.parameterStore.getProperty(DeviceBase.SystemItem.BM_LINE.toString());
	    // create returns the message to use from here on, including for the miscs added below.

	    message = ScanResult.create(message, limit.getLine());
	} else if(modeStr.equals(DeviceBase.ImageMode.MODE_BC.toString())) {
		// The colour record is built from the B record before its images are encoded, so
		// sessionInfo receives the mapped but not yet encoded image.
		ColorData cDataCondition = buildColorData(bDataCondition, pData);
		
		bDataCondition.image = this.defaultLayout.encode(bDataCondition.image);
		bDataCondition.enhancedImage = this.defaultLayout.encode(bDataCondition.enhancedImage);
		// Colour pixels coming back from sessionInfo are decoded with the same codec used to
		// encode the B images, and setViewerBox runs after that.
		cDataCondition.pixels = this.defaultLayout.decode(cDataCondition.pixels);    
		cDataCondition.setViewerBox();
		Map<String, Object> dataConditionMap = new HashMap<String, Object>();
	    dataConditionMap.put("b_data", bDataCondition);
	    dataConditionMap.put("color_data", cDataCondition);
	    
	   
	   
	    message.data = dataConditionMap;
	} else if(modeStr.equals(DeviceBase.ImageMode.MODE_BP.toString())) {
		// As in BC, the power record is built before the B images are encoded, and its pixels are
		// decoded afterwards.
		PowerData pDataCondition = buildPowerData(bDataCondition, pData); // 能量数据
		
		bDataCondition.image = this.defaultLayout.encode(bDataCondition.image);
		bDataCondition.enhancedImage = this.defaultLayout.encode(bDataCondition.enhancedImage);
		pDataCondition.pixels = this.defaultLayout.decode(pDataCondition.pixels);    
		pDataCondition.setViewerBox();
		Map<String, Object> dataConditionMap = new HashMap<String, Object>();
	    dataConditionMap.put("b_data", bDataCondition);
	    dataConditionMap.put("power_data", pDataCondition);
	    

	  
	    message.data = dataConditionMap;
	} else if(modeStr.equals(DeviceBase.ImageMode.MODE_BD.toString())) {
		// The pulse-wave record is also built from the unencoded B record; unlike colour and
		// power, its data is not passed through the codec.
		PwData pDataCondition = buildPwData(bDataCondition, pData); // 频谱数据
		
		bDataCondition.image = this.defaultLayout.encode(bDataCondition.image);
		bDataCondition.enhancedImage = this.defaultLayout.encode(bDataCondition.enhancedImage);
		Map<String, Object> dataConditionMap = new HashMap<String, Object>();
	    dataConditionMap.put("b_data", bDataCondition);
	    dataConditionMap.put("pw_data", pDataCondition);
	    
	   
	    
	    message.data = dataConditionMap;
	}	
	
	// The extra values sit beside the mode's records under the key "miscs"; nothing is added when
	// the descriptor had none.
	if(null != miscs) {
	    message.data.put("miscs", miscs);
	}
	
	return message;
    }
}

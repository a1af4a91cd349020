/*
 * Turns one raw probe frame into a display message and hands it to the session's listener. process
 * reads imaging settings from the session's parameter store and splits the frame with mapBuilder.
 * It may then run compound steering and enhancement scaling before calling buildResult.
 * buildResult fills a Message2 with session labels and, depending on the imaging mode string, a
 * BData entry plus colour, power or pulse-wave data from the matching build method. The steering
 * state in lastMode, compoundSteer, rawCopy and filteredCache carries from one call to the next on
 * the same instance, while RowBuffer keeps a separate fixed-width row history.
 */
package app.probe;

import app.dsc.BData;
import app.dsc.ColorData;
import app.dsc.Message2;
import app.dsc.PowerData;
import app.dsc.PwData;
import app.dsc.ScanResult;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FrameProcessor2 extends ImageFrameProcessor {

	public static Object lock = new Object();
	public static Object bufferLock = new Object();
	
	/**
	 * Unprocessed copy of the last B image that went through compound steering; it is reallocated
	 * only when the image length changes.
	 */
	public byte[] rawCopy;
	/**
	 * Last compound-steered image, reused for Doppler frames once the single-task limit is
	 * reached; it is set back to null whenever compound is off or no steering builder exists.
	 */
	public byte[] filteredCache;
	
	/**
	 * Rolling history of 128-byte rows. Incoming rows with fewer than 120 bytes of 0xFF
	 * are shifted in at the end; the oldest row drops out at the front.
	 */
	public class RowBuffer {
		
		public final int maxRows;
		public final int rowSize;
		public RowBuffer next;
		public byte[] buffer;
		public int rowCount;
		public int capacity;

		/**
		 * Allocates room for 4000 rows but uses only rowCount = 4000*128/(128*2) = 2000 of them;
		 * capacity records 4000, so resize(4000) changes nothing.
		 */
		public RowBuffer() {
			maxRows = 4000;
			rowSize = 128;
			next = null;
			buffer = new byte[maxRows *rowSize];
			rowCount = (maxRows * rowSize) / (rowSize * 2);
			capacity = maxRows;
		}
		
		/**
		 * Scans exactly 96 (12*8) rows of 128 bytes, so rawData needs at least 12288 bytes.
		 * Returns a fresh copy of the rowCount active rows, so the caller never holds the live
		 * buffer.
		 */
		public byte[] appendRows(byte[] rawData) {
			int offset;
			int filled;
			for(int row = 0; row < 12*8; row++) {
				offset = row * rowSize;
				filled = 0;
				for(int col = 0; col < rowSize; col++) {
					if(rawData[offset + col] == (byte)0xFF) {
						filled++;
					}
				}
				if(filled < 120) {
					// Copying forward from idx+rowSize down to idx is exact because each source
					// byte is read before its slot is overwritten.
					for(int idx = 0; idx < ((rowCount - 1) * rowSize); idx++) {
						buffer[idx] = buffer[idx + rowSize];
					}
					int base = ((rowCount - 1) * rowSize);
					for(int col = 0; col < rowSize; col++) {
						buffer[base + col] = rawData[offset + col];
					}
				}
			}
			// Rows past rowCount in buffer are never part of the result.
			byte[] res = new byte[rowCount * rowSize];
			System.arraycopy(buffer, 0, res, 0, (rowCount * rowSize));
			return res;
		}
		
		/**
		 * Reads floor(length/512)*4 rows; for example, 1300 bytes gives cnt 2 and 8 rows, and the
		 * trailing 276 bytes are ignored. The first accepted row in each call is written five
		 * times, so it fills the newest 5 slots.
		 */
		public byte[] appendRowsFill(byte[] rawData) {
			int cnt = (rawData.length / (rowSize * 4));
			int offset;
			int filled;
			// base can be fixed here because rowCount does not change during the call.
			int base = ((rowCount - 1) * rowSize);
			boolean filledOnce = false;
			for(int row = 0; row < 4*cnt; row++) {
				offset = row * rowSize;
				filled = 0;
				for(int col = 0; col < rowSize; col++) {
					if(rawData[offset + col] == (byte)0xFF) {
						filled++;
					}
				}
				if(filled < 120) {
					// System.arraycopy copies overlapping ranges as if through a temporary array,
					// so the shift by one row is exact.
					System.arraycopy(buffer, rowSize, buffer, 0, base);
					System.arraycopy(rawData, offset, buffer, base, rowSize);
					if(filledOnce == false) {
						// These four extra shift-and-insert passes, after the one above, repeat
						// the first accepted row.
						for(int idx = 0; idx < 4; idx++) {
							System.arraycopy(buffer, rowSize, buffer, 0, base);
							System.arraycopy(rawData, offset, buffer, base, rowSize);
						}
						filledOnce = true;
					}
				}
			}
			byte[] res = new byte[rowCount * rowSize];
			System.arraycopy(buffer, 0, res, 0, (rowCount * rowSize));
			return res;
		}
		
		/**
		 * Gives the same result as appendRowsFill, using element loops instead of
		 * System.arraycopy.
		 */
		public byte[] appendRowsRepeat(byte[] rawData) {
			int cnt = (rawData.length / (rowSize * 4));
			int offset;
			int filled;
			int base;
			boolean filledOnce = false;
			for(int row = 0; row < 4*cnt; row++) {
				offset = row * rowSize;
				filled = 0;
				for(int col = 0; col < rowSize; col++) {
					if(rawData[offset + col] == (byte)0xFF) {
						filled++;
					}
				}
				if(filled < 120) {
					for(int idx = 0; idx < ((rowCount - 1) * rowSize); idx++) {
						buffer[idx] = buffer[idx + rowSize];
					}
					base = ((rowCount - 1) * rowSize);
					for(int col = 0; col < rowSize; col++) {
						buffer[base + col] = rawData[offset + col];
					}
					if(filledOnce == false) {
						for(int idx = 0; idx < 4; idx++) {
							for(int seg = 0; seg < ((rowCount - 1) * rowSize); seg++) {
								buffer[seg] = buffer[seg + rowSize];
							}
							base = ((rowCount - 1) * rowSize);
							for(int col = 0; col < rowSize; col++) {
								buffer[base + col] = rawData[offset + col];
							}
						}
						filledOnce = true;
					}
				}
			}
			byte[] res = new byte[rowCount * rowSize];
			System.arraycopy(buffer, 0, res, 0, (rowCount * rowSize));
			return res;
		}

		
		public RowBuffer getNext() {
			return next;
		}
		
		/**
		 * Zeroes only the active rowCount rows; any bytes beyond them in a larger buffer keep
		 * their values.
		 */
		public void clear() {
			int max = rowCount * rowSize;
			for(int idx = 0; idx < max; idx++) {
				buffer[idx] = 0;
			}
		}

		/**
		 * Ignores non-positive values and the current capacity. Otherwise it keeps half the
		 * requested rows, so resize(600) gives rowCount 300 and a 38400-byte buffer, and it
		 * discards every stored row.
		 */
		public void resize(int rows) {
			if((rows > 0) && (rows != capacity)) {
				rowCount = rows / 2;
				capacity = rows;
				buffer = new byte[rowCount * rowSize];
			}
		}
		
	}
	
	@Override
	public void process(byte[] rawData, Map<String,Object> params, DefaultSensor sensor) {
		// parameterStore is taken from the sensor on every call, and the build methods called
		// later through buildResult read it.
		this.parameterStore = (ProbeSession)sensor;
		boolean compound = false;
		float compoundSteerDegree = 0;
		ImagingSettings.CompoundSetting settings = (ImagingSettings.CompoundSetting) parameterStore.getParameter(DeviceBase.ImageFeature.COMPOUND.toString());
		if(settings != null) {
			compound = settings.isSet();

			// With compound on, a frame without compound_steer_degree is dropped with no output,
			// and a non-numeric value makes Float.parseFloat throw.
			if(compound == true) {
				if(params.containsKey("compound_steer_degree") == false) {
					return;
				}
				String str = params.get("compound_steer_degree").toString();
				compoundSteerDegree = Float.parseFloat(str);
			}
		}

		// Falls back to MODE_B when no mode parameter is stored.
		String imageMode = DeviceBase.ImageMode.MODE_B.toString();
		Properties.BaseProperty prop; 
		Properties.ZoomProperty zp;
		Properties.ModeProperty modePrp = (Properties.ModeProperty) parameterStore.getParameter(DeviceBase.SystemItem.MODE.toString()); 

		if(modePrp != null) {
			imageMode = (modePrp.getMode());
		}
		
		// Recreate the compound builder whenever the imaging mode changes
		if(this.compoundFactory != null) {
			// lastMode is tracked only while a factory exists; without one, compoundSteer is never
			// assigned here.
			if(this.lastMode == null) {
				this.lastMode = imageMode;		
				this.compoundSteer = this.compoundFactory.create(imageMode);
			}
			if((this.lastMode.equals(imageMode) == false)) {
				this.lastMode = imageMode;		
				this.compoundSteer = this.compoundFactory.create(imageMode);
			}
		}

		zp = (Properties.ZoomProperty) parameterStore.getParameter(DeviceBase.SystemItem.ZOOM.toString());
		// The zoom index defaults to 0 and is passed on to the steering step.
		int zi = 0;
		if(zp != null) {
			zi = zp.getCurrent();
		}

		Map<String, Object> parts = this.mapBuilder.parse(rawData, imageMode);
		// A null parse result means the frame is skipped and nothing is sent.
		boolean process = parts != null;
		if(process == true) {
			byte[] imageData = (byte[]) parts.get("b_data");
			byte[] scaledData = null;
			// Steering needs both the compound setting on and a builder from the factory;
			// otherwise the frame keeps its parsed image.
			if((compound == true) && (this.compoundSteer != null)) {
				boolean dopCheck = false;
				// Only MODE_BD advances the single-task counter; in other modes dopCheck stays
				// false and every frame is steered.
				if(imageMode.equals(DeviceBase.ImageMode.MODE_BD.toString())) {
					PulseWaveParams.SingleTask st = (PulseWaveParams.SingleTask) parameterStore.getParameter(DeviceBase.PowerParam.PW_SINGLE_TASK.toString());
					if(st.isActive() == true) {
						st.increment();
					}
					dopCheck = st.isLimitReached();
				}

				// Reuse the last compound frame instead of building a new one
				if(dopCheck == true) {
					// If no steered frame is cached yet, the parsed B image goes through
					// unsteered.
					if(this.filteredCache != null) {
						imageData = this.filteredCache;
					}
				} else {
					// rawCopy is filled before apply runs, so it keeps the image as parsed.
					if((this.rawCopy == null) || (this.rawCopy.length != imageData.length)) {
						this.rawCopy = new byte[imageData.length];
					}
					System.arraycopy(imageData, 0, this.rawCopy, 0, imageData.length);
					// apply receives the steer degree, zoom index and mode, and its output becomes
					// both the image and the cached frame.
					imageData = this.compoundSteer.apply(imageData, compoundSteerDegree, zi, imageMode, true, false, 0, 0);
					this.filteredCache = imageData;
				}
			} else {
				// Clearing the cache stops a later compound Doppler frame from reusing an image
				// steered before compound was switched off.
				this.filteredCache = null;
			}
				if(imageData != null) {
				int mid = 0;
				ImagingSettings.ImageEnhanceSetting enhance =  (ImagingSettings.ImageEnhanceSetting) parameterStore.getParameter(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString());
				if(enhance != null) {
					mid = enhance.getMid();
				}
		
				// Scaling runs only with a scaler and a positive enhance level; otherwise
				// scaledData stays null and BData gets no enhanced image.
				if((this.imageScaler != null) && (mid > 0)) {
					int baseWidth = 0;
					int baseHeight = 0;
					prop = (Properties.BaseProperty) parameterStore.getParameter(DeviceBase.SystemItem.BASE.toString());
					baseWidth = prop.getWidth();
					baseHeight = prop.getHeight();
					scaledData = this.imageScaler.scale(imageData, baseWidth, baseHeight, mid);
				}
	
				Message2 result;
				
				// suffix_data becomes originData for the colour, power or pulse-wave builders, and
				// a null value leaves those entries out.
				result = buildResult(imageData, scaledData, (byte[]) parts.get("suffix_data"), imageMode, compoundSteerDegree);
					
				// Without a listener, the message is built but not delivered.
				if(this.parameterStore.listener != null) {
					Map<String, Object> uiMap = new HashMap<String, Object>();
					uiMap.put("raw_image", result);
					this.parameterStore.listener.onValues(uiMap);
				}
			}
		}
	}

	@Override
	public BData buildBData(byte[] imageData, byte[] extraData) {
        final byte[] raw = FrameUtils.copy(imageData);
        BData bdata = new BData();
        bdata.image = raw;
        bdata.enhancedImage = extraData;
        
        Properties.BaseProperty bprop = (Properties.BaseProperty) this.parameterStore.getParameter(DeviceBase.SystemItem.BASE.toString());
        if(bprop != null) {
        	bdata.width = bprop.getWidth();
        	bdata.height = bprop.getHeight();
        	bdata.offsetX = bprop.getOffsetX();
        	bdata.offsetY = bprop.getOffsetY();
        	// The viewers read the frame's geometry as its line and sample counts.
        	bdata.lineCount = bdata.width;
        	bdata.sampleCount = bdata.height;
        }
        Properties.GrayMapProperty gprop = (Properties.GrayMapProperty) this.parameterStore.getParameter(DeviceBase.SystemItem.GRAY_MAP.toString());
        if(gprop != null) {
        	bdata.grayMap = gprop.getGrayMap(); 
        }
        Properties.GainProperty gnprop = (Properties.GainProperty) this.parameterStore.getParameter(DeviceBase.SystemItem.GAIN.toString());
        if(gnprop != null) {
        	bdata.gain = gnprop.width(); 
        }
        Properties.ZoomProperty zoomProp = (Properties.ZoomProperty) this.parameterStore.getParameter(DeviceBase.SystemItem.ZOOM.toString());
        if(zoomProp != null) {
        	// All three zoom values are looked up by the current zoom step.
        	bdata.offset = zoomProp.getOutput(zoomProp.getCurrent());
			bdata.depth = zoomProp.getStep(zoomProp.getCurrent());
			bdata.spacing = zoomProp.getRatio(zoomProp.getCurrent());
        }

        ImagingSettings.DynamicRangeSetting dr = (ImagingSettings.DynamicRangeSetting) this.parameterStore.getParameter(DeviceBase.ImageFeature.DYNAMIC_RANGE.toString());
        // The enhance, harmonic, focus and compound fields are filled only when a dynamic-range
        // setting exists.
        if(dr != null) {
        	bdata.hasSettings = true;
            bdata.dynamicRange = dr.getCodeB();
            DeviceBase dv = this.parameterStore.getParameter(DeviceBase.ImageFeature.IMAGE_ENHANCE.toString());
            // The instanceof test also skips the enhance level when the parameter is null or of
            // another type.
            if(dv instanceof ImagingSettings.ImageEnhanceSetting) {
            	bdata.enhanceLevel = ((ImagingSettings.ImageEnhanceSetting)dv).getMid();
            }
            ImagingSettings.HarmonicSetting hs = (ImagingSettings.HarmonicSetting) this.parameterStore.getParameter(DeviceBase.ImageFeature.HARMONIC.toString());
            if(hs != null) {
	            bdata.harmonic = hs.isActive();
	            bdata.harmonicRatio = hs.getRatio(hs.isActive());
            }
            
            ImagingSettings.FocusSetting fs = (ImagingSettings.FocusSetting) this.parameterStore.getParameter(DeviceBase.ImageFeature.FOCUS.toString());
            bdata.hasSettings = true;
            if(fs != null) {
            	bdata.focus = fs.getRowValues(fs.getRows());
            }
            
            ImagingSettings.CompoundSetting cs = (ImagingSettings.CompoundSetting) this.parameterStore.getParameter(DeviceBase.ImageFeature.COMPOUND.toString());
            if(cs != null) {
            	bdata.compound = cs.isSet();
            }
        }
        return bdata;
		
	}

	@Override
	public ColorData buildColorData(BData bdata, byte[] extraData) {
		ColorData data = new ColorData();
		PulseWaveParams.ColorF0Samples c1 = (PulseWaveParams.ColorF0Samples) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_F0.toString());
		if(c1 != null) {
			data.gain = c1.getF0();
		}
		PulseWaveParams.ColorPowerGain c2 = (PulseWaveParams.ColorPowerGain) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString());
		if(c2 != null) {
			data.count = c2.getGain();
		}
		PulseWaveParams.ColorPowerWf c3 = (PulseWaveParams.ColorPowerWf) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_WF.toString());
		if(c3 != null) {
			data.wallFilter = c3.getWallFilter();
		}
		PulseWaveParams.ColorPowerPrf c4 = (PulseWaveParams.ColorPowerPrf) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
		if(c4 != null) {
			data.angleCount = c4.getValue(c4.getIndex());
		}
		PulseWaveParams.ColorPowerFocus c5 = (PulseWaveParams.ColorPowerFocus) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
		if(c5 != null) {
			data.focus = c5.getRowValues(c5.getRows());
		}
		
		PulseWaveParams.ColorPowerQuadrangle c6 = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());
		if(c6 != null) {
			data.width = c6.getY();
			data.height = c6.getZValue();
			data.offsetX = c6.getX();
			data.offsetY = c6.getY0Value();
			data.steer = c6.getSteerValue(c6.getSteerIndex());
		}
		// Both pixel fields point at the same extraData array until buildResult replaces pixels
		// with its decoded form.
		data.pixelsAlt = extraData;
		data.pixels = extraData;
        return this.sessionInfo.apply(data, bdata, c4.getIndex());

	}

	@Override
	public PwData buildPwData(BData bdata, byte[] extraData) {
		// Each pulse-wave parameter is optional, and list-style values are read at their currently
		// selected index.
		PwData data = new PwData();
		PulseWaveParams.F0Samples p1 = (PulseWaveParams.F0Samples) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_F0.toString());
		if(p1 != null) {
			data.f0 = p1.getF0();
		}
		PulseWaveParams.Prf p2 = (PulseWaveParams.Prf) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_PRF.toString());
		if(p2 != null) {
			data.prf = p2.getValue(p2.getIndex());
			data.scale = p2.getScale(p2.getIndex());
			data.range = p2.getRange(p2.getIndex());
		}
		PulseWaveParams.Focus p3 = (PulseWaveParams.Focus) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_FOCUS.toString());
		if(p3 != null) {
			data.focus = p3.getRowValues(p3.getRows());
		}
		PulseWaveParams.Steer p4 = (PulseWaveParams.Steer) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_STEER.toString());
		if(p4 != null) {
			data.steer = p4.getSteerValue(p4.getSteerIndex());
		}
		PulseWaveParams.Gain t1 = (PulseWaveParams.Gain) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_GAIN.toString());
		if(t1 != null) {
			data.gain = t1.getGain();
		}
		PulseWaveParams.DynamicRange t2 = (PulseWaveParams.DynamicRange) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString());
		if(t2 != null) {
			data.dynamicRange = t2.getCodeB();
		}
		PulseWaveParams.Volume t3 = (PulseWaveParams.Volume) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_VOLUME.toString());
		if(t3 != null) {
			data.start = t3.getStart();
			data.length = (int)t3.getLength();
			data.depth = t3.getDepthValue(t3.getDepthIndex());
			data.line = t3.getLine();
		}
		PulseWaveParams.Angle t4 = (PulseWaveParams.Angle) this.parameterStore.getParameter(DeviceBase.PowerParam.PW_ANGLE.toString());
		if(t4 != null) {
			data.angle = (int)t4.getAngle();
		}
		
	
		data.data = extraData;
		// This frame is written to rendererState before both reads, so lineData and auxData are
		// taken after the write.
		this.rendererState.writeBuffer(extraData);
		data.lineData = this.rendererState.readSecond();
		data.auxData = this.rendererState.readFirst();
		
        return data;

	}

	@Override
	public PowerData buildPowerData(BData bdata, byte[] extraData) {
		PowerData data = new PowerData();

		PulseWaveParams.ColorPowerGain c1 = (PulseWaveParams.ColorPowerGain) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_GAIN.toString());
		data.gain = c1.getGain();
		PulseWaveParams.ColorPowerWf c2 = (PulseWaveParams.ColorPowerWf) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_WF.toString());
		data.wallFilter = c2.getWallFilter();
		PulseWaveParams.ColorPowerPrf c3 = (PulseWaveParams.ColorPowerPrf) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_PRF.toString());
		data.prf = c3.getValue(c3.getIndex());
		PulseWaveParams.ColorPowerFocus c4 = (PulseWaveParams.ColorPowerFocus) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString());
		data.focus = c4.getRowValues(c4.getRows());
		PulseWaveParams.ColorPowerQuadrangle c5 = (PulseWaveParams.ColorPowerQuadrangle) this.parameterStore.getParameter(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString());
		data.width = c5.getY();
		data.height = c5.getZValue();
		data.offsetX = c5.getX();
		data.offsetY = c5.getY0Value();
		data.steer = c5.getSteerValue(c5.getSteerIndex());
		data.pixelsAlt = new byte[extraData.length];
		data.pixels = new byte[extraData.length];
		System.arraycopy(extraData, 0, data.pixelsAlt, 0, data.pixelsAlt.length);
		System.arraycopy(extraData, 0, data.pixels, 0, data.pixels.length);

        return this.layoutCache.filterFrame(data, bdata, c3.getIndex());
	}

	/**
	 * Header fields come from the session's probe, beam and scan setup. The mode string decides
	 * which entries go into result.data. An unknown mode, a null B image (B, BM) or null
	 * originData (BC, BP, BD) returns only the header with no data entries.
	 */
	public Message2 buildResult(byte[] imageData, byte[] scaledData, byte[] originData, String mode, float degree) {
		Message2 result = new Message2();
		result.date = new Date();
		result.probeModel = this.parameterStore.getProbe().model;
		result.probeLabel = this.parameterStore.getProbe().getLabel();
		result.beamLabel = this.parameterStore.getCurrentBeam().getLabel();
		result.setupName = this.parameterStore.getScanSetup().getName();
		BData bdata = buildBData(imageData, scaledData);
		// degree is stored even when compound is off, in which case process passes 0.
		bdata.steerDegree = degree;
		
		if(mode.equals(DeviceBase.ImageMode.MODE_B.toString())) {
			if(bdata.image != null) {
				bdata.image = this.defaultLayout.encode(bdata.image);
				bdata.enhancedImage = this.defaultLayout.encode(bdata.enhancedImage);
				result.data.put("b_data", bdata);
			}
		} else if(mode.equals(DeviceBase.ImageMode.MODE_BM.toString())) {
			if(bdata.image != null) {
				bdata.image = this.defaultLayout.encode(bdata.image);
				bdata.enhancedImage = this.defaultLayout.encode(bdata.enhancedImage);
				result.data.put("b_data", bdata);
				Properties.BmLineProperty bpr = (Properties.BmLineProperty) this.parameterStore.getParameter(DeviceBase.SystemItem.BM_LINE.toString());
				// ScanResult.create may return a different message, so result is replaced rather
				// than reused.
				result = ScanResult.create(result, bpr.getLine());
			}
		} else if(mode.equals(DeviceBase.ImageMode.MODE_BC.toString())) {
			if(originData != null) {
				// Colour data is built before the B image is encoded, so buildColorData sees the
				// unencoded bdata.
				ColorData cdata = buildColorData(bdata, originData);
				bdata.image = this.defaultLayout.encode(bdata.image);
				bdata.enhancedImage = this.defaultLayout.encode(bdata.enhancedImage);
				// The B image is encoded while the colour pixels are decoded, and setViewerBox
				// runs after the decode.
				cdata.pixels = this.defaultLayout.decode(cdata.pixels);
				cdata.setViewerBox();
				result.data.put("b_data", bdata);
				result.data.put("color_data", cdata);
			}
		} else if(mode.equals(DeviceBase.ImageMode.MODE_BP.toString())) {
			if(originData != null) {
				PowerData pdata = buildPowerData(bdata, originData);
				bdata.image = this.defaultLayout.encode(bdata.image);
				bdata.enhancedImage = this.defaultLayout.encode(bdata.enhancedImage);
				pdata.pixels = this.defaultLayout.decode(pdata.pixels);
				pdata.setViewerBox();
				result.data.put("b_data", bdata);
				result.data.put("power_data", pdata);
			}
		} else if(mode.equals(DeviceBase.ImageMode.MODE_BD.toString())) {
			if(originData != null) {
				// Pulse-wave bytes are stored as built, with no encode or decode step.
				PwData pwdata = buildPwData(bdata, originData);
				bdata.image = this.defaultLayout.encode(bdata.image);
				bdata.enhancedImage = this.defaultLayout.encode(bdata.enhancedImage);
				result.data.put("b_data", bdata);
				result.data.put("pw_data", pwdata);
			}
		}
		return result;
	}

}

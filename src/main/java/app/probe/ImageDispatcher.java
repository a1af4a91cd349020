/*
 * Routes session messages and frames for an image-unit probe. update reads a message map in a
 * fixed order: a "state" map updates live, zoom, gain and active units in the store, a
 * "frame_param" map is kept, and "raw" bytes are sent with the kept parameters to the preset for
 * the frame's "tag". Presets come from the probe's beams, switching to the PA preset when that
 * unit's BUILD_IN_PA property reports true. Output reaches the listener as maps.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.probe.DeviceBase.ColorParam;
import app.probe.DeviceBase.ImageFeature;
import app.probe.DeviceBase.PowerParam;
import app.probe.DeviceBase.SystemItem;
import app.probe.DeviceBase.WifiSetting;
import app.probe.Properties.BuildInPaProperty;
import app.probe.Properties.GainProperty;
import app.probe.Properties.LiveProperty;
import app.probe.Properties.ZoomProperty;

public class ImageDispatcher
        extends ProbeSession  {

    /**
     * Last non-null "frame_param" map; a null value leaves it unchanged, and until the first one
     * arrives every raw frame is dropped by sendRawData.
     */
    public Map<String, Object> frameParam;

    public ImageDispatcher(Source source) {
        super(source);
    }

    /**
     * Sends the message and bytes under "raw_image" and "raw_data"; data may be null, but a null
     * image or no listener sends nothing.
     */
    public void notifyRawFrame(app.dsc.Message2 image, byte[] data) {
        if (image == null || listener == null) {
            return;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("raw_image", image);
        result.put("raw_data", data);
        listener.onValues(result);
    }

    public void notifyRawImage(app.dsc.Message2 image) {
        if (image == null || listener == null) {
            return;
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("raw_image", image);
        listener.onValues(result);
    }

    @Override
    public void update(Map<String, Object> result) {
        // State first, then frame parameters, then raw data, so a message carrying all three has
        // its raw bytes processed with its own frame parameters and with its settings already
        // applied.
        if (result.containsKey("state")) {
            Map<String, Object> state = (Map<String, Object>)result.get("state");
            if (state != null) {
                this.applySettings(state);
            }
        }
        if (result.containsKey("frame_param")) {
            Map<String, Object> frm = (Map<String, Object>)result.get("frame_param");
            if (frm != null) {
                this.frameParam = frm;
            }
        }
        if (result.containsKey("raw")) {
            byte[] raw = (byte[])result.get("raw");
            if (raw == null) {
                return;
            }
            this.sendRawData(raw, frameParam);
        }
    }

    @Override
    public byte[] getBytes(String key) {
        // The scan setup's pipeline must be a RawDataProcessor, otherwise the cast throws; its
        // frameFilter resolves the key for this session.
        RawDataProcessor pipeline = (RawDataProcessor)getScanSetup().pipeline;
        return pipeline.frameFilter.resolve(this, key);
    }

    @Override
    public DeviceBase getProperty(String name) {
        if (store == null) {
            return null;
        }
        // The unit index comes from getCount, the single-count-or-default rule.
        return this.getPropertyAt(name, this.getCount());
    }

    @Override
    public DeviceBase getPropertyAt(String name, int index) {
        if (store == null) {
            return null;
        }
        return store.getModuleRefreshed(name, index);
    }

    @Override
    public int getCount() {
        // Exactly one unit count returns that count; e.g. [1] gives 1, while [0, 1] or an empty
        // list give defaultCount. Unlike getProperty, this needs a non-null store and
        // IMAGEUNITCHECKER module.
        ImageUnitParam imageItem = (ImageUnitParam)store.getModule(SystemItem.IMAGEUNITCHECKER.toString());
        List<Integer> trans = imageItem.getUnitCounts();
        int count = trans.size();
        if (count == 1) {
            return trans.get(0);
        }
        return this.defaultCount;
    }

    @Override
    public String[] paramKeys() {
        return new String[] {
                SystemItem.BASE.toString(),
                SystemItem.LIVE.toString(),
                SystemItem.BUILD_IN_PA.toString(),
                SystemItem.MODE.toString(),
                SystemItem.ZOOM.toString(),
                SystemItem.GAIN.toString(),
                SystemItem.GRAY_MAP.toString(),
                SystemItem.IMAGEUNITCHECKER.toString(),
                WifiSetting.WIFI_CHANNEL.toString(),
                WifiSetting.PROBE_SN.toString(),
                ImageFeature.IMAGE_ENHANCE.toString(),
                ImageFeature.DYNAMIC_RANGE.toString(),
                ImageFeature.HARMONIC.toString(),
                ImageFeature.FOCUS.toString(),
                ImageFeature.COMPOUND.toString(),
                ImageFeature.VGAIN.toString(),
                ImageFeature.BIOPSY_ENHANCE.toString(),
                ColorParam.COLOR_POWER_GAIN.toString(),
                ColorParam.COLOR_POWER_FOCUS.toString(),
                ColorParam.COLOR_POWER_PRF.toString(),
                ColorParam.COLOR_POWER_WF.toString(),
                ColorParam.COLOR_POWER_QUADRANGLE.toString(),
                PowerParam.PW_VOLUME.toString(),
                PowerParam.PW_STEER.toString(),
                PowerParam.PW_GAIN.toString(),
                PowerParam.PW_PRF.toString(),
                PowerParam.PW_DYNAMIC_RANGE.toString(),
                PowerParam.PW_FOCUS.toString()
        };
    }

    @Override
    public ScanPreset getBeamSetup(int iu_tag) {
        // Tags at or above the beam count fall back to the session's scan setup. A beam with one
        // preset always uses its default; with two or more, the PA preset is chosen only when the
        // BUILD_IN_PA property for that tag exists and getValue2 is true, as it always is for
        // ActiveSequence.
        if (iu_tag < this.getProbe().getBeamCount()) {
            Probe sequence = this.getProbe().getBeam(iu_tag);
            if (sequence.getPresets().size() > 1) {
                BuildInPaProperty ap = (BuildInPaProperty)this.getPropertyAt(
                        SystemItem.BUILD_IN_PA.toString(), iu_tag);
                if (ap != null && ap.getValue2()) {
                    return sequence.getPaPreset();
                }
            }
            return sequence.getDefaultPreset();
        }
        return this.getScanSetup();
    }

    @Override
    public void sendRawData(byte[] data, Map<String, Object> info) {
        if (data == null || info == null) {
            return;
        }
        // A missing or non-Integer "tag", a failed lookup or any pipeline exception is caught, and
        // the frame is discarded silently.
        try {
            ScanPreset beamSetup = this.getBeamSetup((Integer)info.get("tag"));
            beamSetup.pipeline.process(data, info, this);
        } catch (Exception e) {
        }
    }

    @Override
    public void applySettings(Map<String, Object> dto) {
        // A missing "live" entry fails on unboxing before anything is changed.
        boolean live = (Boolean)dto.get("live");
        LiveProperty inner = (LiveProperty)store.getModule(SystemItem.LIVE.toString());
        if (inner != null) {
            inner.setValueB(live);
        }
        String[] keys = new String[] {
                SystemItem.ZOOM.toString(),
                SystemItem.GAIN.toString()
        };
        Integer tag;
        Map<String, DeviceBase> params;
        // Each entry needs Integer "tag", "checked", "zoom" and "gain" values, or unboxing fails.
        List<Map<String, Object>> mapping = (List<Map<String, Object>>)dto.get("iu_list");
        List<Integer> used = new ArrayList<Integer>();
        // First pass keeps tags with a positive checked value: entries tag 0 checked 1 and tag 1
        // checked 0 give [0].
        for (int i = 0; i < mapping.size(); i++) {
            Map<String, Object> value = mapping.get(i);
            tag = (Integer)value.get("tag");
            int checked = (Integer)value.get("checked");
            if (checked > 0) {
                used.add(tag);
            }
        }
        List<Integer> enabled = new ArrayList<Integer>();
        // Zoom and gain are written for every entry, checked or not; the zoom variable also
        // carries the gain value.
        for (int i = 0; i < mapping.size(); i++) {
            Map<String, Object> value = mapping.get(i);
            tag = (Integer)value.get("tag");
            enabled.add(tag);
            params = this.lookupParams(keys, tag);
            int zoom = (Integer)value.get("zoom");
            ZoomProperty zm = (ZoomProperty)params.get(SystemItem.ZOOM.toString());
            if (zm != null) {
                zm.setValueB(zoom);
            }
            zoom = (Integer)value.get("gain");
            GainProperty gain = (GainProperty)params.get(SystemItem.GAIN.toString());
            if (gain != null) {
                gain.setValueB(zoom);
            }
            // Each entry with a non-null notice sends the whole settings map to the listener once.
            if (value.containsKey("notice")) {
                Map<String, Object> info = (Map<String, Object>)value.get("notice");
                if (info != null && listener != null) {
                    listener.onValues(dto);
                }
            }
        }
        ImageUnitParam iu = (ImageUnitParam)store.getModule(SystemItem.IMAGEUNITCHECKER.toString());
        // With an all-unchecked list setActiveUnits is not called at all.
        if (!used.isEmpty() && iu != null) {
            UnitSink sink = iu.getUnitSink();
            if (sink != null) {
                sink.setActiveUnits(used);
            }
        }
    }

    public Map<String, DeviceBase> lookupParams(String[] keys, int iu_tag) {
        return store.collectModules(keys, iu_tag);
    }

}

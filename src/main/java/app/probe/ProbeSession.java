/*
 * Ties a platform source, a setting store and an outbound config channel together for one probe.
 * The constructor registers the session as the platform's data provider. update applies the
 * "state" settings to store modules, then passes any "raw" bytes to the pipeline of the preset
 * chosen by getScanSetup. That choice follows the probe held in the inherited state field: the
 * current beam comes from TRANSDUCER, and its PA or default preset from BUILD_IN_PA. setStore must
 * run before update, applySettings or getPropertyAt, which use the store without a null check.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Session for a connected probe. Holds the parameter store, hands raw data
 * to the pipeline of the current scan preset and reports parameter changes
 * to the listener.
 */
public class ProbeSession extends DefaultSensor implements ChangeListener, SessionConfig.Observer {

    /**
     * Platform the session was built for; the constructor makes this session its data provider.
     */
    public Source platform;

    public ProbeSession owner;

    public PathResolver pathResolver;

    /**
     * Setting store behind every property read; set only through setStore, which also hands it
     * this session.
     */
    public SessionFactory store;

    /**
     * Outbound channel; onUpdate writes to it only once setChannel has set it.
     */
    public SessionConfig channel;

    /** The image unit a session of several units reads its settings for, unless one is checked. */
    public int defaultCount;

    public ProbeBase probeModel;

    public ScanPreset scanSetup;

    public String name;

    /** Time of the last store refresh, in milliseconds. */
    public long lastUpdate = 0;

    public Map<String, DeviceBase> params = new HashMap<>();

    /**
     * The data provider is registered before the heartbeat starts, so it is already in place when
     * the heartbeat begins.
     */
    public ProbeSession(Source platform) {
        this.platform = platform;
        platform.setDataProvider(this);
        platform.startHeartbeat();
    }

    /**
     * Settings are applied before raw bytes are sent on, and the same settings map travels with
     * the bytes into the pipeline.
     */
    @Override
    public void update(Map<String, Object> dataMap) {
        // A missing "state" entry gives null, which applySettings ignores, and null is then passed
        // on with any raw bytes.
        Map<String, Object> settings = (Map<String, Object>) dataMap.get("state");
        applySettings(settings);
        if (dataMap.containsKey("raw")) {
            sendRawData((byte[]) dataMap.get("raw"), settings);
        }
    }

    /**
     * Each key names the destination passed to channel.write. An entry is dropped without notice
     * when its value is null or no channel is set.
     */
    @Override
    public void onUpdate(Map<String, Object> dataMap) {
        for (String key : dataMap.keySet()) {
            byte[] data = (byte[]) dataMap.get(key);
            if (channel != null && data != null) {
                channel.write(data, key);
            }
        }
    }

    /**
     * The pipeline is cast to ImageFrameProcessor, the type WhpProbe.buildScanSetup attaches.
     * Returns null when no preset or no pipeline is present.
     */
    @Override
    public byte[] getBytes(String type) {
        ScanPreset preset = getScanSetup();
        if (preset != null) {
            BaseProcessor processor = preset.pipeline;
            if (processor != null) {
                return ((ImageFrameProcessor) processor).outputSink.resolve(this, type);
            }
        }
        return null;
    }

    @Override
    public void onChanged(ResultNode param) {
        // A LIVE change goes to onReady first and is then reported, like every other change,
        // as a one-label list. The LIVE node must be a LiveProperty.
        if (param.getLabel().equals(DeviceBase.SystemItem.LIVE.toString())) {
            boolean live = ((Properties.LiveProperty) param).isLive();
            if (listener != null) listener.onReady(live);
        }
        String label = param.getLabel();
        if (listener != null) {
            List<String> list = new ArrayList<>();
            list.add(label);
            listener.onNames(list);
        }
    }

    /**
     * Returns null without a store. The store is reconciled only when more than 5 ms have passed:
     * with the last refresh at 1000, a call at 1006 refreshes and one at 1005 does not. lastUpdate
     * starts at 0, so the first call always refreshes.
     */
    @Override
    public DeviceBase getProperty(String key) {
        if (store == null) return null;
        long now = System.currentTimeMillis();
        // Refresh the store at most once every 5 ms
        if (now - lastUpdate > 5) {
            lastUpdate = now;
            store.reconcile();
        }
        return store.getModule(key);
    }

    /** getProperty under the name FrameProcessor2 reads its settings by. */
    public DeviceBase getParameter(String key) {
        return getProperty(key);
    }

    /**
     * Reads the key for one unit index through the store's refreshed lookup; the 5 ms throttle and
     * lastUpdate play no part here.
     */
    @Override
    public DeviceBase getPropertyAt(String key, int index) {
        return store.getModuleRefreshed(key, index);
    }

    /**
     * Returns false when the store has no LIVE module; otherwise that module must implement
     * ProbeContracts.Ready for the cast.
     */
    @Override
    public boolean isReady() {
        ProbeContracts.Ready ready = (ProbeContracts.Ready) getProperty(DeviceBase.SystemItem.LIVE.toString());
        if (ready != null)
            return ready.isLive();
        return false;
    }

    /**
     * Falls back to the inherited name only when no preset resolves, for example when no probe is
     * set.
     */
    @Override
    public String getName() {
        ScanPreset preset = getScanSetup();
        return preset != null ? preset.getDisplayName() : super.getName();
    }

    /**
     * size is passed through to the store together with the fixed key list below.
     */
    public Map<String, DeviceBase> loadParams(int size) {
        return store.collectModules(paramKeys(), size);
    }

    /**
     * Key order: system items, the Wi-Fi channel, image features, then the colour and power-wave
     * parameters.
     */
    public String[] paramKeys() {
        return new String[]{
                DeviceBase.SystemItem.BUILD_IN_PA.toString(),
                DeviceBase.SystemItem.MODE.toString(),
                DeviceBase.SystemItem.LIVE.toString(),
                DeviceBase.SystemItem.ZOOM.toString(),
                DeviceBase.SystemItem.GAIN.toString(),
                DeviceBase.WifiSetting.WIFI_CHANNEL.toString(),
                DeviceBase.SystemItem.TRANSDUCER.toString(),
                DeviceBase.ImageFeature.DYNAMIC_RANGE.toString(),
                DeviceBase.ImageFeature.HARMONIC.toString(),
                DeviceBase.ImageFeature.FOCUS.toString(),
                DeviceBase.ImageFeature.COMPOUND.toString(),
                DeviceBase.ImageFeature.VGAIN.toString(),
                DeviceBase.SystemItem.MODE.toString(),
                DeviceBase.ColorParam.COLOR_POWER_GAIN.toString(),
                DeviceBase.ColorParam.COLOR_POWER_FOCUS.toString(),
                DeviceBase.ColorParam.COLOR_POWER_PRF.toString(),
                DeviceBase.ColorParam.COLOR_POWER_WF.toString(),
                DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE.toString(),
                DeviceBase.PowerParam.PW_VOLUME.toString(),
                DeviceBase.PowerParam.PW_STEER.toString(),
                DeviceBase.PowerParam.PW_GAIN.toString(),
                DeviceBase.PowerParam.PW_PRF.toString(),
                DeviceBase.PowerParam.PW_DYNAMIC_RANGE.toString(),
                DeviceBase.PowerParam.PW_FOCUS.toString()
        };
    }

    /**
     * The presets go into a set, so repeated entries count once: a list of [A, A] gives a size of
     * 1, and the default preset is returned. The PA preset is returned only with two or more
     * distinct presets and BUILD_IN_PA reporting true.
     */
    public synchronized ScanPreset getScanSetup() {
        Set<Object> buildInPa = new HashSet<>();
        Probe probe = getCurrentBeam();
        if (probe != null) {
            buildInPa.addAll(probe.getPresets());
        }
        // A null probe leaves the set empty, so probe is never null inside this branch.
        if (buildInPa.size() > 1) {
            Properties.BuildInPaProperty buildInPaParam = (Properties.BuildInPaProperty) getProperty(DeviceBase.SystemItem.BUILD_IN_PA.toString());
            if (buildInPaParam != null && buildInPaParam.getValue2()
) {
                return probe.getPaPreset();
            }
        }
        if (probe != null) {
            return probe.getDefaultPreset();
        } else {
            return null;
        }
    }

    /** Returns the current imaging mode, B mode if none is set. */
    public String getMode() {
        Properties.ModeProperty modeParam = (Properties.ModeProperty) getProperty(DeviceBase.SystemItem.MODE.toString());
        String defaultMode = DeviceBase.ImageMode.MODE_B.toString();
        if (modeParam != null) {
            defaultMode = modeParam.getValue4();
        }
        return defaultMode;
    }

    /**
     * The probe is the inherited state field, which WhpProbe.createSession sets. Callers here
     * treat null as "no probe".
     */
    public ProbeBase getProbe() {
        return (ProbeBase) state;
    }

    /**
     * The TRANSDUCER value picks the beam only when the probe has more than one beam. With a
     * single beam or no TRANSDUCER module, beam 0 is used. Returns null without a probe.
     */
    public Probe getCurrentBeam() {
        if (getProbe() != null) {
            Properties.TransducerProperty transParam = null;
            int val = 0;
            if (getProbe().getBeamCount() > 1) {
                transParam = (Properties.TransducerProperty) getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                if (transParam != null) {
                    val = transParam.getValue5();
                }
            }
            return getProbe().getBeam(val);
        }
        return null;
    }

    /**
     * An index below the beam count selects that beam; any other index defers to getScanSetup.
     * getProbe() must not be null here.
     */
    public ScanPreset getBeamSetup(int channel) {
        if (channel < getProbe().getBeamCount()) {
            Probe beam = getProbe().getBeam(channel);
            // Unlike getScanSetup, this counts the preset list as it is and reads BUILD_IN_PA for
            // the given channel through getPropertyAt, which collects the store for that channel.
            if (beam.getPresets().size() > 1) {
                Properties.BuildInPaProperty buildInPaParam = (Properties.BuildInPaProperty) getPropertyAt(DeviceBase.SystemItem.BUILD_IN_PA.toString(), channel);
                if (buildInPaParam != null && buildInPaParam.getValue2()
) {
                    return beam.getPaPreset();
                }
            }
            return beam.getDefaultPreset();
        } else {
            return getScanSetup();
        }
    }

    /** Hands raw data to the pipeline of the current scan preset. */
    public void sendRawData(byte[] data, Map<String, Object> settings) {
        ScanPreset preset = getScanSetup();
        if (preset == null) return;
        preset.pipeline.process(data, settings, this);
    }

    /** Applies live, transducer, zoom and gain values and forwards calibration data as a notice. */
    public void applySettings(final Map<String, Object> settings) {
        if (settings != null) {
            if (settings.containsKey("live")) {
                boolean isLive = (Boolean) settings.get("live");
                Properties.LiveProperty liveParam = (Properties.LiveProperty) store.getModule(DeviceBase.SystemItem.LIVE.toString());
                if (liveParam != null) {
                    Properties.LiveControl control = liveParam.asControl();
                    if (control != null) {
                        control.setValueB(isLive);
                    }
                }
            }
            if (settings.containsKey("trans")) {
                int trans = (Integer) settings.get("trans");
                Properties.TransducerProperty transParam = (Properties.TransducerProperty) store.getModule(DeviceBase.SystemItem.TRANSDUCER.toString());
                if (transParam != null) {
                    Properties.TransducerControl control = transParam.asControl();
                    if (control != null) {
                        control.setValueB(trans);
                    }
                }
            }
            if (settings.containsKey("zoom")) {
                int zoom = (Integer) settings.get("zoom");
                Properties.ZoomProperty zoomParam = (Properties.ZoomProperty) store.getModule(DeviceBase.SystemItem.ZOOM.toString());
                if (zoomParam != null) {
                    Properties.ZoomControl control = zoomParam.asControl();
                    if (control != null) {
                        control.setValueB(zoom);
                    }
                }
            }
            if (settings.containsKey("gain")) {
                int gain = (Integer) settings.get("gain");
                Properties.GainProperty gainParam = (Properties.GainProperty) store.getModule(DeviceBase.SystemItem.GAIN.toString());
                if (gainParam != null) {
                    Properties.GainControl control = gainParam.asControl();
                    if (control != null) {
                        control.setValueB(gain);
                    }
                }
            }
            // The Wi-Fi channel the probe is on becomes the module's, unless a channel set since
            // still waits to be sent.
            if (settings.containsKey("channel")) {
                ChannelConfig.ModuleConfig wifiParam = (ChannelConfig.ModuleConfig) store.getModule(DeviceBase.WifiSetting.WIFI_CHANNEL.toString());
                if (wifiParam != null) {
                    // checked and taken under the lock AppConfig.setWifiChannel sets it under
                    synchronized (wifiParam) {
                        if (!wifiParam.flag()) wifiParam.channel = (Integer) settings.get("channel");
                    }
                }
            }
            // Calibration bytes reach the listener wrapped two levels deep: a "notice" map holding
            // one entry keyed by MAGNETIC_CALIBRATION.
            byte[] calibrationData = (byte[]) settings.get("calibrationData");
            if (calibrationData != null) {
                Map<String, Object> settings1 = new HashMap<>();
                Map<String, Object> data = new HashMap<>();
                data.put(DeviceBase.SystemItem.MAGNETIC_CALIBRATION.toString(), calibrationData);
                settings1.put("notice", data);
                if (listener != null) listener.onValues(settings1);
            }
        }
    }

    /**
     * Keeps the reference before calling dispatch, so the store is already visible to this session
     * during that call.
     */
    public void setStore(SessionFactory store) {
        this.store = store;
        store.dispatch(this);
    }

    /**
     * Makes this session the channel's observer as well, so the link runs both ways after this
     * call.
     */
    public void setChannel(SessionConfig channel) {
        this.channel = channel;
        channel.observer = this;
    }

    /**
     * Forces a reconcile regardless of the 5 ms throttle and leaves lastUpdate unchanged.
     */
    public void commit() {
        if (store != null) {
            store.reconcile();
        }
    }
}

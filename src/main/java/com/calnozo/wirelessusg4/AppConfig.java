package com.calnozo.wirelessusg4;

import android.content.Context;

import org.json.JSONObject;

import java.util.Set;

import app.probe.ChannelConfig;
import app.probe.DefaultSensor;
import app.probe.DeviceBase;
import app.probe.ImagingSettings;
import app.probe.Properties;
import app.probe.PulseWaveParams;
import ultrasound.BaseDevice;
import ultrasound.ColorParams;
import ultrasound.DeviceConnection;
import ultrasound.DeviceHub;
import ultrasound.DeviceInfo;
import ultrasound.ModeSwitchProbe;
import ultrasound.PreferenceStore;
import ultrasound.ProbeSettings;
import ultrasound.ScanDevice;
import ultrasound.SessionFactory;

/**
 * Process-wide state of the connected probe. The probe code sets these fields when a probe
 * connects; the getters read them.
 * <p>
 * It also keeps the state of the imaging controls (freeze, mode, gains, depth, focus, TGC, colour
 * and PW settings, colour box, cine and Wi-Fi settings). Each setter keeps the requested value and
 * applies it to the connected probe of the ultrasound stack, through the session DeviceHub holds:
 * the 5A A5 sessions (ScanControl, SessionHandler) take freeze, gain and depth; the 4-byte status
 * sessions (SessionFactory, colour in ColorParams) also mode, focus, harmonic, colour box and PW
 * gate; the colour/Doppler sessions (BaseDevice, TransmitController) carry the rest in the
 * parameter blocks their transmit frame sends.
 * <p>
 * While a probe of the app.probe stack is connected (PrinterManager's), the setters apply to it
 * instead: each sets the requested value of its property in the connected session (DefaultSensor,
 * a ProbeSession), which the probe's command builder sends with the next heartbeat.
 */
public class AppConfig {
    public static String modelName = "";
    public static String serialNumber = "";
    public static int probeType;
    public static int frequencyLevel;
    /** Transmit frequencies in MHz: one row per probe type, one column per frequency level. */
    public static float[][] transducerFrequencies = new float[0][];

    /** Models of the ultrasound stack: those DeviceHub builds a probe for, by name or USB ids. */
    public static final String[] SSID_LIST = {"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "HD-1A",
            "SS-1", "SS-2", "SS-1A", "SS-1S", "SS-2S", "SS-3S", "SL-1", "SL-2", "SL-3", "SL-1S", "SL-2S",
            "SL-3S", "SL-2C", "SS-3C", "SL-3V", "SC-1S", "SC-2S", "SF-1", "SF-1A", "SF-1B", "SU-1", "SU-2",
            "SX-1", "SL-2T", "SL-3T", "KL-1", "KL-2", "KC-1", "SS-3T", "SL-2H", "SL-5C", "SX-1C", "SS-5C",
            "SS-5H", "KL-3C", "KL-4C", "KC-3C", "KC-1C", "KC-2C", "SL-3C", "SS-3H", "SX-2C", "SX-3C",
            "SX-4C", "SX-5C", "SX-1T", "SC-2C", "SS-3HS", "KC-3CS", "SX-1CS", "SX-2CS", "SX-1CT", "KW-1C",
            "PA-1C", "SA-1C", "SW-1C", "SW-2C", "SX-8CT", "SL-5V", "DM-1L", "KX-1C", "KX-1CT", "US-1C",
            "US-1H", "UL-1C", "UX-1C", "SS-3SA", "SR-1C", "SR-2C", "SX-4CS", "SX-2CT", "SS-1B", "SX-7C",
            "SX-7L", "UL-3C", "US-3C", "US-2C", "SS-5HS", "SL-5H", "UX-2C", "SX-5H", "UX-8C", "US-2T",
            "EQ-1", "SU-3", "SV-3", "HD-2", "SV-1E", "SU-3A", "PL-1C", "UL-1H", "EQ-2", "SF-2", "EQ-3",
            "EU-1C", "US-3D", "US-1E", "UL-1E", "PA-2C", "ST-1C", "EX-1C", "SX-8CX", "SX-1X", "SS-1SA",
            "AS200", "EX-32", "MT-50", "SX-7T", "SX-1CSS", "SL-5CS", "SS-5CS", "SX-1CTS", "AS600", "UX-2D",
            "UX-8P", "SS-6C", "DW-C1", "DW-L1", "DW-X1", "DW-C2", "DW-L2", "DW-P1", "AL200", "BC-5B",
            "BC-5C", "BC-5H", "BD-51H", "BL-1B", "BL-1C", "BL-1H", "BL-4C", "PA-3C", "UX-5C", "UX-8T",
            "PA-4C", "MX9", "MX6", "UW-1C"};

    /**
     * Models of the app.probe stack: the prefixes of PrinterFactory's Wi-Fi and USB tables. A
     * model in both lists goes to this stack, since WifiSsidMonitor tests this list first.
     */
    public static final String[] DEVICE_LIST = {"AS200", "EX-32", "SX-1CTS", "SL-6C", "SS-6C",
            "SL-7C", "SX-6C", "SH-1C", "SS-6H", "SH-2C", "SX-6CT", "WB-2", "SS-6CT", "SL-6P", "SL-5P",
            "SL-6H", "SL-7H", "DW-C1S", "DW-L1S", "DW-L2S", "SL-5HS", "E8200", "E8500", "XR-1C", "XR-2C",
            "SH-2P", "UL-1H", "UL-1HS", "SC-1C", "UX-8H", "XR-8C", "SH-3C", "SH-4C", "SL-3H", "UX-8HS",
            "UX-8L", "UX-2H", "UX-2L", "SH-2S", "UX-2CS", "SX-1CH", "SX-2CH", "SH-2R", "SX-6L", "RC-90",
            "SH-2CS", "UL-1E", "UW-1C", "US-1C", "64CH160V3F800", "64CH160V3F001"};

    /** The imaging modes the controls switch between. */
    public enum AppAction {
        B, BM, Color, PDI, PW
    }

    /** The acoustic output indices shown on the image. */
    public static class ProbeInfo {
        public float mi;
        public float tis;
    }

    /** Mode codes of B, BM, Color, PDI and PW, as BaseDevice and ColorParams number them. */
    private static final int[] MODE_CODES = {0, 1, 5, 6, 7};
    /** The app.probe stack's modes of B, BM, Color, PDI and PW. */
    private static final DeviceBase.ImageMode[] IMAGE_MODES = {DeviceBase.ImageMode.MODE_B,
            DeviceBase.ImageMode.MODE_BM, DeviceBase.ImageMode.MODE_BC, DeviceBase.ImageMode.MODE_BP,
            DeviceBase.ImageMode.MODE_BD};
    /** Speed of sound over two, in mm/s: the pulse goes to the gate and back. */
    private static final float HALF_SOUND_SPEED = 770000f;

    /**
     * Cine frames kept, stored as "cine_loop_count". SettingActivity's frequency and the frame
     * caps maxCacheSize and maxFrames are this setting under the names their readers use; they
     * take its value when the settings are loaded.
     */
    public static int cineLoopCount = 100;
    public static int frequency = 100;
    public static int maxCacheSize = 100;
    public static int maxFrames = 100;

    public static boolean frozen = true;
    public static boolean connected;
    public static boolean idle = true;
    public static DefaultSensor sensor;
    public static AppAction mode = AppAction.B;
    /** Colour stays on when PW follows it (duplex) and goes off with B or BM. */
    public static boolean colorEnabled;
    public static boolean dualView;
    public static int gain = 60;
    public static int bGain = 60;
    /** The depth level 0..3 the probes call zoom. */
    public static int zoom = 2;
    public static int focus;
    public static int[] tgc = {127, 127, 127, 127, 127, 127, 127, 127};
    public static boolean tgcSet;
    public static boolean autoMode;
    public static boolean harmonic;
    public static int persistence;
    public static int colorGain = 50;
    public static int pwGain = 50;
    public static int prf;
    public static int colorPrf;
    public static boolean prfAuto = true;
    public static int colorWallFilter;
    public static int pwWallFilter;
    public static int baseline;
    public static int storedBaseline;
    public static int angle;
    public static int angleIndex;
    /** The colour box steering in degrees; rotation is the PW gate's (2 right, 4 left). */
    public static int steer;
    public static int rotation;
    public static boolean vesselFlowMode;
    public static boolean sweepEnabled;
    public static int colorMap;
    public static int lineWidth = 2;
    /** The colour box: lines left..right, samples top..bottom (at most a third of the 512 samples). */
    public static int roiLeft = 40, roiRight = 87, roiTop = 180, roiBottom = 300;
    /** The PW gate: its line, its depth in samples and its size (sample volume). */
    public static int cursorX = 64, cursorY = 200, sampleVolume = 20;
    public static int panX, panY;
    public static int wifiChannel;
    public static boolean wifi5G, wifiChannel36;
    public static boolean soundEnabled = true;
    /** PW PRF in Hz per PRF index; from index 4 on the high-PRF range. */
    public static int[] prfValues = {1250, 2000, 3200, 4000, 2500, 4000, 6400, 8000};

    public static String getModelName() {
        return modelName;
    }

    /** The probe's address (system property probe.host), which DeviceConnection connects to. */
    public static String getDefaultHost() {
        return DeviceConnection.HOST;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static int getProbeType() {
        return probeType;
    }

    public static int getFrequencyLevel() {
        return frequencyLevel;
    }

    /** The frequency in MHz of a probe type at a frequency level, or 0 when the table lacks it. */
    public static float getTransducerFrequency(int probeType, int frequencyLevel) {
        if (probeType < 0 || probeType >= transducerFrequencies.length
                || frequencyLevel < 0 || frequencyLevel >= transducerFrequencies[probeType].length) {
            return 0;
        }
        return transducerFrequencies[probeType][frequencyLevel];
    }

    // ---- The connected probe of the ultrasound stack

    /** The session of the probe DeviceHub has connected, or null. */
    private static ScanDevice session() {
        DeviceHub hub = DeviceHub.getInstance(null);
        return hub == null ? null : hub.getSession();
    }

    /** The descriptor of the probe DeviceHub has picked, or null. */
    private static ProbeSettings device() {
        DeviceHub hub = DeviceHub.getInstance(null);
        return hub == null ? null : hub.getDevice();
    }

    // ---- The connected probe of the app.probe stack

    /** The property of the connected app.probe session under its key, or null without one of this type. */
    private static <T> T property(Object key, Class<T> type) {
        DeviceBase property = connected && sensor != null ? sensor.getProperty(key.toString()) : null;
        return type.isInstance(property) ? type.cast(property) : null;
    }

    /** The index of lower..upper whose table value is nearest the value, for the properties kept as indices. */
    private static int nearest(int value, int lower, int upper, java.util.function.IntUnaryOperator table) {
        int best = lower;
        for (int i = lower; i <= upper; i++) {
            if (Math.abs(table.applyAsInt(i) - value) < Math.abs(table.applyAsInt(best) - value)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Loads the stored settings and hands the ultrasound stack its model list, once the
     * application has given a context.
     */
    public static void initDefaultSettings() {
        PreferenceStore store = PreferenceStore.getInstance(null);
        if (store != null) {
            cineLoopCount = store.getInt("cine_loop_count", cineLoopCount);
        }
        frequency = maxCacheSize = maxFrames = cineLoopCount;
        if (MyApplication.getAppContext() != null) {
            DeviceHub.getInstance(MyApplication.getAppContext()).setModelLists(SSID_LIST, null);
        }
    }

    /**
     * Starts the ultrasound stack: the hub, its model list and its workers (the probe watcher and
     * the beacon listener). The imaging state goes back to what a probe comes up with: frozen, B,
     * the descriptor's gain 60 and depth 2.
     */
    public static void applyDefaults(Context context) {
        reset();
        DeviceHub hub = DeviceHub.getInstance(context);
        hub.setModelLists(SSID_LIST, null);
        hub.setWorkersEnabled(true);
    }

    /** Back to the state of no probe connected. */
    public static void reset() {
        frozen = true;
        connected = false;
        idle = true;
        mode = AppAction.B;
        colorEnabled = false;
        gain = bGain = 60;
        zoom = 2;
        focus = 0;
        resetScanState();
    }

    /** Forgets what the last exam changed: TGC, pan and the cine review. */
    public static void resetScanState() {
        tgcSet = false;
        panX = panY = 0;
        sweepEnabled = false;
    }

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static void setIdle(boolean isIdle) {
        idle = isIdle;
    }

    /** The session of the connected app.probe device (PrinterManager's stack). */
    public static void setSensor(DefaultSensor connectedSensor) {
        sensor = connectedSensor;
    }

    /** A connected probe comes up frozen, so clearing this shows it frozen; nothing is sent. */
    public static void setRunning(boolean running) {
        frozen = !running;
    }

    /** Whether the probe's session is busy running; an app.probe probe runs while it reports live. */
    public static boolean isBusy() {
        if (connected && sensor != null) {
            return sensor.isReady();
        }
        ScanDevice s = session();
        return s != null && s.isBusy();
    }

    public static boolean isReady() {
        if (connected && sensor != null) {
            return sensor.isReady();
        }
        ScanDevice s = session();
        return s != null && s.isReady();
    }

    /** A probe of the app.probe stack is connected: its presets go to its sensor's properties. */
    public static boolean isRemoteControlled() {
        return connected;
    }

    /**
     * The gain and depth of a preset ({"gain":g,"zoom":z}); an app.probe transducer's preset also
     * says whether it is the PA one ("build_in_pa"), which its session then takes.
     */
    public static void applyPreset(JSONObject preset) {
        if (preset == null) {
            return;
        }
        Properties.BuildInPaProperty pa = property(DeviceBase.SystemItem.BUILD_IN_PA, Properties.BuildInPaProperty.class);
        if (pa != null && preset.has("build_in_pa")) {
            pa.setValue(preset.optBoolean("build_in_pa"));
        }
        if (preset.has("gain")) {
            setGain(preset.optInt("gain", gain));
        }
        if (preset.has("zoom")) {
            setLevel(preset.optInt("zoom", zoom));
        }
    }

    /**
     * The property keys the app.probe sensor reported changed (DeviceListener keeps them, the
     * refresh timer hands them here each second). Nothing in the code says what is done with them,
     * so they are left as they are.
     */
    public static void processPaths(Set<String> keys) {
    }

    // ---- Probe identity: one name under the names its readers use

    /** The connected probe's name, e.g. "SL-3 0001"; the serial is the part after the space. */
    public static void setProbeName(String name) {
        modelName = name;
        int space = name.indexOf(' ');
        serialNumber = space > 0 ? name.substring(space + 1) : "";
    }

    public static void setProbeKey(String key) {
        setProbeName(key);
    }

    public static String getProbeName() {
        return getModelName();
    }

    public static String getProbeKey() {
        return getModelName();
    }

    public static String getProbeModel() {
        return getModelName();
    }

    public static String getDeviceName() {
        return getModelName();
    }

    /** The settings key the chosen exam type is kept under: the probe's name. */
    public static String getPrefKey() {
        return getModelName();
    }

    public static boolean isLinearProbe() {
        ProbeSettings d = device();
        return d != null && d.imaging.linear;
    }

    public static boolean isExtendedModel() {
        ProbeSettings d = device();
        return d instanceof DeviceInfo && ((DeviceInfo) d).qInfo.extendedEnabled;
    }

    /** PW audio needs a probe that does Doppler. */
    public static boolean hasSoundOption() {
        ProbeSettings d = device();
        return d instanceof DeviceInfo && ((DeviceInfo) d).isDopplerSupported();
    }

    /** The B frame's width in lines and height in samples; 128 by 512 without a probe. */
    public static int getImageWidth() {
        ProbeSettings d = device();
        return d != null ? d.imaging.lineCount : 128;
    }

    public static int getImageHeight() {
        ProbeSettings d = device();
        return d != null ? d.imaging.sampleCount : 512;
    }

    /** The frequency in MHz at a level; harmonic imaging receives at twice the transmit frequency. */
    public static float getFrequency(int level, boolean harmonic) {
        float f = getTransducerFrequency(probeType, level);
        return harmonic ? f * 2 : f;
    }

    /**
     * MI and TIS in proportion to the output power (percent of full), up to MI 1.0 and TIS 0.5 at
     * full power, to one decimal; the same for every model and with harmonic imaging.
     */
    public static ProbeInfo getAcousticOutput(String model, boolean harmonic, int outputPower, boolean showDetails) {
        ProbeInfo info = new ProbeInfo();
        info.mi = Math.round(outputPower / 10f) / 10f;
        info.tis = Math.round(outputPower / 20f) / 10f;
        return info;
    }

    // ---- Freeze and mode

    /** Freezes a live probe and unfreezes a frozen one, as its session reports it. */
    public static void toggleFreeze() {
        ScanDevice s = session();
        if (property(DeviceBase.SystemItem.LIVE, Properties.LiveProperty.class) != null) {
            applyFrozen(property(DeviceBase.SystemItem.LIVE, Properties.LiveProperty.class).isLive());
        } else if (s instanceof BaseDevice) {
            applyFrozen(((BaseDevice) s).isEnabled());
        } else if (s != null) {
            applyFrozen(s.isBusy());
        } else {
            frozen = !frozen;
        }
    }

    private static void applyFrozen(boolean freeze) {
        frozen = freeze;
        ScanDevice s = session();
        if (property(DeviceBase.SystemItem.LIVE, Properties.LiveProperty.class) != null) {
            property(DeviceBase.SystemItem.LIVE, Properties.LiveProperty.class).setEnabled(!freeze);
        } else if (s instanceof BaseDevice) {
            ((BaseDevice) s).setEnabled(!freeze);
        } else if (s != null) {
            s.setActive(!freeze);
        }
    }

    /** Frozen frames are reviewed, live ones are not. */
    public static boolean isReplaying() {
        return frozen;
    }

    /** A vertical fling on the image freezes or unfreezes it. */
    public static void onVerticalFling() {
        toggleFreeze();
    }

    public static boolean isSweepEnabled() {
        return sweepEnabled;
    }

    /** The frozen view follows the live probe again. */
    public static void resumeSweep() {
        frozen = false;
    }

    public static void setMode(AppAction action) {
        mode = action;
        if (action == AppAction.Color || action == AppAction.PDI) {
            colorEnabled = true;
        } else if (action != AppAction.PW) {
            colorEnabled = false;
        }
        ScanDevice s = session();
        if (property(DeviceBase.SystemItem.MODE, Properties.ModeProperty.class) != null) {
            property(DeviceBase.SystemItem.MODE, Properties.ModeProperty.class).setValue(IMAGE_MODES[action.ordinal()].toString());
        } else if (s instanceof BaseDevice) {
            BaseDevice d = (BaseDevice) s;
            d.setModeIndex(action == AppAction.BM || action == AppAction.PDI ? 1 : 0);
            d.setColorEnabled(colorEnabled);
            d.setDopplerEnabled(action == AppAction.PW, -1);
        } else if (s instanceof SessionFactory) {
            ((SessionFactory) s).setMode(getScanMode());
        } else if (s != null) {
            // ScanControl builds M-mode results in state 1.
            s.setState(action == AppAction.BM ? 1 : 0);
        }
    }

    public static void sendAction(AppAction action) {
        setMode(action);
    }

    public static void sendCommand(AppAction action) {
        setMode(action);
    }

    public static void setAction(AppAction action) {
        setMode(action);
    }

    public static AppAction getMode() {
        return mode;
    }

    public static AppAction getImagingMode() {
        return mode;
    }

    public static AppAction getAction() {
        return mode;
    }

    /** The mode's code: 0 B, 1 BM, 5 colour, 6 power, 7 PW. */
    public static int getScanMode() {
        return MODE_CODES[mode.ordinal()];
    }

    public static boolean isColorEnabled() {
        return colorEnabled;
    }

    public static boolean isColorMode() {
        return isColorEnabled();
    }

    public static boolean isColorOverlayEnabled() {
        return isColorEnabled();
    }

    public static boolean isPwMode() {
        return mode == AppAction.PW;
    }

    /** PW with the colour image it was started from. */
    public static boolean isDuplexMode() {
        return mode == AppAction.PW && colorEnabled;
    }

    public static void setDualView(boolean dual) {
        dualView = dual;
    }

    public static boolean isDualView() {
        return dualView;
    }

    public static boolean isCompositeMode() {
        return isDualView();
    }

    /** The colour box is dragged on a live colour or power image; frozen images swipe instead. */
    public static boolean isRoiEditEnabled() {
        return !frozen && (mode == AppAction.Color || mode == AppAction.PDI);
    }

    /**
     * The PW spectrum's display mode (0..4), which sets the curve's shift: the baseline the
     * spectrum is drawn and its curve traced with.
     */
    public static void setMode(int displayMode) {
        setBaseline(displayMode);
    }

    public static int getCurveMode() {
        return getBaseline();
    }

    // ---- B image: gain, depth, focus, TGC

    /** The gain in use: the probe's when one is connected. */
    public static int getGain() {
        if (property(DeviceBase.SystemItem.GAIN, Properties.GainProperty.class) != null) {
            return property(DeviceBase.SystemItem.GAIN, Properties.GainProperty.class).getCount();
        }
        ProbeSettings d = device();
        return d != null ? d.getGainLevel() : gain;
    }

    public static void setGain(int value) {
        gain = value;
        applyGain(value);
    }

    /** The B image's gain: the one gain the probe has, which the gain drag also steps. */
    public static int getBGain() {
        return getGain();
    }

    public static void setBGain(int value) {
        bGain = value;
        setGain(value);
    }

    /** ScanControl and SessionHandler take the gain as their setFocus, 30..105. */
    private static void applyGain(int value) {
        if (property(DeviceBase.SystemItem.GAIN, Properties.GainProperty.class) != null) {
            property(DeviceBase.SystemItem.GAIN, Properties.GainProperty.class).setCount(value);
            return;
        }
        ProbeSettings d = device();
        if (d != null) {
            d.setGain(value);
        }
        ScanDevice s = session();
        if (s instanceof SessionFactory) {
            ((SessionFactory) s).setGain(value);
        } else if (s instanceof BaseDevice) {
            ((BaseDevice) s).setPower(value);
        } else if (s != null) {
            s.setFocus(value);
        }
    }

    /** The depth level in use (0..3): the probe's when one is connected. */
    public static int getLevel() {
        if (property(DeviceBase.SystemItem.ZOOM, Properties.ZoomProperty.class) != null) {
            return property(DeviceBase.SystemItem.ZOOM, Properties.ZoomProperty.class).size();
        }
        ProbeSettings d = device();
        return d != null ? d.getZoomLevel() : zoom;
    }

    public static void setLevel(int level) {
        zoom = level;
        if (property(DeviceBase.SystemItem.ZOOM, Properties.ZoomProperty.class) != null) {
            property(DeviceBase.SystemItem.ZOOM, Properties.ZoomProperty.class).select(level);
            return;
        }
        ProbeSettings d = device();
        if (d != null) {
            d.setZoom(level);
        }
        ScanDevice s = session();
        if (s instanceof BaseDevice) {
            ((BaseDevice) s).setLevel(level);
        } else if (s != null) {
            s.setZoomLevel(level);
        }
    }

    public static int getDepth() {
        return getLevel();
    }

    public static int getZoom() {
        return getLevel();
    }

    public static int getImageZoom() {
        return getLevel();
    }

    /** One level deeper, up to 3, or to the last of an app.probe probe's levels. */
    public static void zoomIn() {
        Properties.ZoomProperty levels = property(DeviceBase.SystemItem.ZOOM, Properties.ZoomProperty.class);
        if (getLevel() < (levels != null ? levels.getMaxIndex() : 3)) {
            setLevel(getLevel() + 1);
        }
    }

    public static void zoomOut() {
        if (getLevel() > 0) {
            setLevel(getLevel() - 1);
        }
    }

    /**
     * The deepest level colour and PW frames may come at: the probe class the frame's model gives
     * (1, 2 or 3) is that level.
     */
    public static int getBooLimit(int type) {
        return type;
    }

    public static void updateBoo(int type) {
        setLevel(getBooLimit(type));
    }

    public static void focusUp() {
        applyFocus(focus + 1);
    }

    public static void focusDown() {
        if (focus > 0) {
            applyFocus(focus - 1);
        }
    }

    private static void applyFocus(int index) {
        focus = index;
        ScanDevice s = session();
        if (property(DeviceBase.ImageFeature.FOCUS, ImagingSettings.FocusSetting.class) != null) {
            property(DeviceBase.ImageFeature.FOCUS, ImagingSettings.FocusSetting.class).setIndex(index);
        } else if (s instanceof SessionFactory) {
            s.setFocus(index);
        } else if (s instanceof BaseDevice) {
            ((BaseDevice) s).scanParams.setByte6(index);
        }
    }

    /** One of the eight TGC sliders, 0..255. */
    public static void setSliderValue(int value, int index) {
        tgc[index] = value;
        tgcSet = true;
        if (property(DeviceBase.ImageFeature.VGAIN, ImagingSettings.GainSetting.class) != null) {
            property(DeviceBase.ImageFeature.VGAIN, ImagingSettings.GainSetting.class).setEntry(value, index);
        }
    }

    public static int getTgc(int index) {
        return tgc[index];
    }

    public static boolean isTgcSet() {
        return tgcSet;
    }

    public static void setAutoMode(boolean auto) {
        autoMode = auto;
        ScanDevice s = session();
        if (s instanceof ModeSwitchProbe) {
            ((ModeSwitchProbe) s).applyAutoMode(auto);
        }
    }

    public static boolean isAutoMode() {
        return autoMode;
    }

    public static void setHarmonic(boolean on) {
        harmonic = on;
        ScanDevice s = session();
        if (property(DeviceBase.ImageFeature.HARMONIC, ImagingSettings.HarmonicSetting.class) != null) {
            property(DeviceBase.ImageFeature.HARMONIC, ImagingSettings.HarmonicSetting.class).setDirection(on);
        } else if (s instanceof SessionFactory) {
            ((SessionFactory) s).setHarmonic(on);
        } else if (s instanceof BaseDevice) {
            ((BaseDevice) s).setHarmonic(on);
        }
    }

    public static boolean isHarmonic() {
        return harmonic;
    }

    public static boolean isHarmonicEnabled() {
        return isHarmonic();
    }

    /** The colour box's persistence in colour and power, the B image's otherwise. */
    public static void setPersistence(int value) {
        persistence = value;
        BaseDevice d = baseSession();
        if (d != null && colorShown()) {
            d.colorParams.setByte13(value);
        } else if (d != null) {
            d.scanParams.setByte11(value);
        }
    }

    public static int getPersistence() {
        return persistence;
    }

    // ---- Colour and PW

    private static BaseDevice baseSession() {
        ScanDevice s = session();
        return s instanceof BaseDevice ? (BaseDevice) s : null;
    }

    private static ColorParams colorSession() {
        ScanDevice s = session();
        return s instanceof ColorParams ? (ColorParams) s : null;
    }

    private static boolean colorShown() {
        return mode == AppAction.Color || mode == AppAction.PDI;
    }

    public static void setColorGain(int value) {
        colorGain = value;
        if (property(DeviceBase.ColorParam.COLOR_POWER_GAIN, PulseWaveParams.ColorPowerGain.class) != null) {
            property(DeviceBase.ColorParam.COLOR_POWER_GAIN, PulseWaveParams.ColorPowerGain.class).setPrimaryValue(value);
        } else if (colorSession() != null) {
            colorSession().setBcGainRaw(value);
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte6(value);
        }
    }

    public static int getColorGain() {
        return colorGain;
    }

    public static void setPwGain(int value) {
        pwGain = value;
        if (property(DeviceBase.PowerParam.PW_GAIN, PulseWaveParams.Gain.class) != null) {
            property(DeviceBase.PowerParam.PW_GAIN, PulseWaveParams.Gain.class).setPrimaryValue(value);
        } else if (colorSession() != null) {
            colorSession().setBdGain(value);
        } else if (baseSession() != null) {
            baseSession().dopplerParams.setByte8(value);
        }
    }

    public static int getPwGain() {
        return pwGain;
    }

    /** The PW PRF index. */
    public static void setPrf(int index) {
        prf = index;
        if (property(DeviceBase.PowerParam.PW_PRF, PulseWaveParams.Prf.class) != null) {
            property(DeviceBase.PowerParam.PW_PRF, PulseWaveParams.Prf.class).setPrimary(index);
        } else if (baseSession() != null) {
            baseSession().dopplerParams.setByte7(index);
        }
    }

    public static int getPrf() {
        return prf;
    }

    /** The PRF in Hz of a PRF index, the last one past the table's end. */
    public static float getPrf(int index) {
        return prfValues[Math.max(0, Math.min(index, prfValues.length - 1))];
    }

    /** Past index 3 the PA-3C's PW is continuous wave. */
    public static int getCwPosition() {
        return getPrf();
    }

    /**
     * The highest PRF whose echo returns from a gate this deep (mm) before the next pulse: the
     * PRF the PW velocity scale of that depth is drawn with.
     */
    public static float convertDepth(float depth) {
        return HALF_SOUND_SPEED / depth;
    }

    public static void setColorPrf(int index) {
        colorPrf = index;
        if (property(DeviceBase.ColorParam.COLOR_POWER_PRF, PulseWaveParams.ColorPowerPrf.class) != null) {
            property(DeviceBase.ColorParam.COLOR_POWER_PRF, PulseWaveParams.ColorPowerPrf.class).setPrimaryValue(index);
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte7(index);
        }
    }

    public static int getColorPrf() {
        return colorPrf;
    }

    /** Automatic PRF (tracking); off locks the PW PRF. */
    public static void setPrfAuto(boolean auto) {
        prfAuto = auto;
    }

    public static void setTracking(boolean auto) {
        setPrfAuto(auto);
    }

    public static boolean isPwLocked() {
        return !prfAuto;
    }

    public static void setColorWallFilter(int value) {
        colorWallFilter = value;
        if (property(DeviceBase.ColorParam.COLOR_POWER_WF, PulseWaveParams.ColorPowerWf.class) != null) {
            property(DeviceBase.ColorParam.COLOR_POWER_WF, PulseWaveParams.ColorPowerWf.class).setPrimaryValue(value);
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte8(value);
        }
    }

    public static int getColorWallFilter() {
        return colorWallFilter;
    }

    public static void setPwWallFilter(int value) {
        pwWallFilter = value;
        if (baseSession() != null) {
            baseSession().dopplerParams.setByte9(value);
        }
    }

    public static int getPwWallFilter() {
        return pwWallFilter;
    }

    /** The PW spectrum's baseline in PW, the colour scale's otherwise. */
    public static void setBaseline(int value) {
        baseline = value;
        BaseDevice d = baseSession();
        if (d != null && mode == AppAction.PW) {
            d.dopplerParams.setByte11(value);
        } else if (d != null) {
            d.colorParams.setByte12(value);
        }
    }

    public static int getBaseline() {
        return baseline;
    }

    public static int getBaselinePosition() {
        return getBaseline();
    }

    /** The baseline kept to come back to; the duplex viewer keeps the current one. */
    public static int getStoredValue() {
        return storedBaseline;
    }

    public static int getCurrentValue() {
        return getBaseline();
    }

    public static void storeValue(int value) {
        storedBaseline = value;
    }

    /** The PW angle correction in degrees. */
    public static void setAngle(int degrees) {
        angle = degrees;
        if (property(DeviceBase.PowerParam.PW_ANGLE, PulseWaveParams.Angle.class) != null) {
            property(DeviceBase.PowerParam.PW_ANGLE, PulseWaveParams.Angle.class).setAngle(degrees);
        } else if (colorSession() != null) {
            colorSession().setAngle(degrees);
        } else if (baseSession() != null) {
            baseSession().dopplerParams.setByte10(degrees);
        }
    }

    public static int getAngle() {
        return angle;
    }

    public static int getCursorAngle() {
        return getAngle();
    }

    /** The colour box steering angles of the probe; 0 alone without a descriptor that has some. */
    private static int[] angles() {
        ProbeSettings d = device();
        return d instanceof DeviceInfo ? ((DeviceInfo) d).steerAngles : new int[]{0};
    }

    public static int getAngleCount() {
        return angles().length;
    }

    public static int getAngle(int index) {
        return angles()[index];
    }

    public static int getAngleIndex() {
        return angleIndex;
    }

    public static void setAngleIndex(int index) {
        angleIndex = index;
        applySteer(getAngle(index));
    }

    /** 0 straight, 1 steered left, 2 steered right (seven degrees), for linear probes. */
    public static void setSteerDirection(int direction) {
        applySteer(direction == 1 ? -7 : direction == 2 ? 7 : 0);
    }

    private static void applySteer(int degrees) {
        steer = degrees;
        // the app.probe stack's probe keeps the box's steering as the index of its angle
        PulseWaveParams.ColorPowerQuadrangle box = property(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE, PulseWaveParams.ColorPowerQuadrangle.class);
        if (box != null) {
            box.setAlternateX0(nearest(degrees, box.getLower(), box.getUpper(), box::getSteerValue));
        } else if (colorSession() != null) {
            colorSession().setSteer(degrees);
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte9(degrees);
        }
    }

    /** The PW gate's steering: 2 to the right, 4 to the left. */
    public static void setRotation(int value) {
        rotation = value;
        PulseWaveParams.Steer gateSteer = property(DeviceBase.PowerParam.PW_STEER, PulseWaveParams.Steer.class);
        if (gateSteer != null) {
            gateSteer.setPrimaryValue(nearest(value == 2 ? 7 : -7, gateSteer.getLower(), gateSteer.getUpper(), gateSteer::getSteerValue));
        } else if (colorSession() != null) {
            colorSession().setBdSteer(value == 2 ? 7 : -7);
        }
    }

    public static void setSampleVolume(int size) {
        sampleVolume = size;
        applyGate();
    }

    public static int getSampleVolume() {
        return sampleVolume;
    }

    /** The gate size in samples, the least height of the colour range around it. */
    public static int getSpacing() {
        return getSampleVolume();
    }

    /** Moves the PW gate to a line and a depth in samples. */
    public static void moveCursor(int line, int depth) {
        cursorX = line;
        cursorY = depth;
        if (property(DeviceBase.PowerParam.PW_VOLUME, PulseWaveParams.Volume.class) != null) {
            property(DeviceBase.PowerParam.PW_VOLUME, PulseWaveParams.Volume.class).setAlternateRight(line);
        } else if (colorSession() != null) {
            colorSession().setBdLinePos(line);
        } else if (baseSession() != null) {
            baseSession().dopplerParams.setByte4(line);
        }
        applyGate();
    }

    public static void setCursorY(int depth) {
        moveCursor(cursorX, depth);
    }

    public static void setOffset(int line, int depth) {
        moveCursor(line, depth);
    }

    /** The gate byte of BaseDevice counts steps of 2 samples. */
    private static void applyGate() {
        // the app.probe stack's probe keeps the gate's start as the index of its depth in a table of half samples
        PulseWaveParams.Volume gate = property(DeviceBase.PowerParam.PW_VOLUME, PulseWaveParams.Volume.class);
        if (gate != null) {
            gate.setAlternateCentre(nearest(cursorY / 2, gate.getLower(), gate.getUpper(), gate::scaleAt));
            gate.setAlternateLeft(sampleVolume);
        } else if (colorSession() != null) {
            colorSession().setBdStartVolume(cursorY, sampleVolume);
        } else if (baseSession() != null) {
            baseSession().dopplerParams.setByte5(cursorY / 2);
            baseSession().dopplerParams.setByte6(sampleVolume);
        }
    }

    public static int getCursorX() {
        return cursorX;
    }

    public static int getCursorY() {
        return cursorY;
    }

    /** Lines left..right of the colour box; resized tells a resize from a move, both are sent. */
    public static void setRoiHorizontal(int left, int right, boolean resized) {
        roiLeft = left;
        roiRight = right;
        if (applyBox()) {
            return;
        } else if (colorSession() != null) {
            colorSession().setLineRange(left, right);
            // the session refuses a box of fewer than 16 or more than 64 lines: the box is the one it took
            roiLeft = colorSession().state().getBcLineStart();
            roiRight = colorSession().state().getBcLineEnd();
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte10(left);
            baseSession().colorParams.setByte11(right);
        }
    }

    /** Samples top..bottom of the colour box. */
    public static void setRoiVertical(int top, int bottom, boolean resized) {
        roiTop = top;
        roiBottom = bottom;
        if (applyBox()) {
            return;
        } else if (colorSession() != null) {
            colorSession().setBcStartVolume(top, bottom - top);
        } else if (baseSession() != null) {
            baseSession().colorParams.setByte4(top);
            baseSession().colorParams.setByte5(bottom);
        }
    }

    /** The colour box to the app.probe stack's probe: samples top..bottom, lines left..right; false without one. */
    private static boolean applyBox() {
        PulseWaveParams.ColorPowerQuadrangle box = property(DeviceBase.ColorParam.COLOR_POWER_QUADRANGLE, PulseWaveParams.ColorPowerQuadrangle.class);
        if (box != null) {
            box.setClampedBounds(roiTop, roiBottom, roiLeft, roiRight);
        }
        return box != null;
    }

    /** The colour range the duplex viewer keeps: lines left..right, samples start..end. */
    public static void setRange(int left, int right, int start, int end) {
        setRoiHorizontal(left, right, true);
        setRoiVertical(start, end, true);
    }

    public static int getRoiLeft() {
        return roiLeft;
    }

    public static int getRoiRight() {
        return roiRight;
    }

    public static int getRoiTop() {
        return roiTop;
    }

    public static int getRoiHeight() {
        return roiBottom - roiTop;
    }

    public static void setVesselFlowMode(boolean on) {
        vesselFlowMode = on;
    }

    public static boolean isVesselMode() {
        return vesselFlowMode;
    }

    /** The spectrum's curve is traced in vessel flow mode. */
    public static boolean isDscEnabled() {
        return isVesselMode();
    }

    /** The PW mode number; 8 is the vessel flow probe's, as its probe type. */
    public static int getPwMode() {
        return getProbeType();
    }

    public static int getColorMap() {
        return colorMap;
    }

    public static int getLineWidth() {
        return lineWidth;
    }

    public static int getPanX() {
        return panX;
    }

    public static int getPanY() {
        return panY;
    }

    public static void setPanX(int x) {
        panX = x;
    }

    public static void setPanY(int y) {
        panY = y;
    }

    // ---- Settings

    /** The probe's Wi-Fi channel: 1..13 at 2.4 GHz, 36..165 at 5 GHz. */
    public static void setWifiChannel(int channel) {
        wifiChannel = channel;
        ChannelConfig.ModuleConfig module = wifiModule();
        if (module != null) {
            // a status read at the same time keeps the probe's old channel only while none waits to be sent
            synchronized (module) {
                module.setDepth(channel);
            }
        }
    }

    /** The app.probe stack's probe keeps its Wi-Fi channel and the 5 GHz channels its module has. */
    private static ChannelConfig.ModuleConfig wifiModule() {
        return property(DeviceBase.WifiSetting.WIFI_CHANNEL, ChannelConfig.ModuleConfig.class);
    }

    public static int getWifiChannel() {
        return wifiModule() != null ? wifiModule().getDepth() : wifiChannel;
    }

    public static boolean supports5G() {
        return wifiModule() != null ? wifiModule().getFocusDepths() != null : wifi5G;
    }

    /** 36 is among the 5 GHz channels of the wide-band modules. */
    public static boolean supportsChannel36() {
        return wifiModule() != null ? wifiModule().wideBand : wifiChannel36;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }
}

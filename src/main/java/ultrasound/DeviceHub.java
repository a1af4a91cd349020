/*
 * Keeps one shared hub that works out which probe is in use and tells the app's registered
 * Handlers about it. A DeviceWatcher thread runs once a second. A USB attachment is matched by
 * vendor and product id through findDeviceByUsbIds. Otherwise the name from UDP packets, or the
 * Wi-Fi SSID, is matched by model prefix through parseDevice. Every lookup result goes through
 * applyDevice, which swaps the ScanDevice session and broadcasts MSG_DEVICE_CHANGED. A UdpListener
 * thread feeds datagrams into parsePacket, which fills deviceName, deviceId and pendingConfig for
 * the watcher and applyDevice to read later; only handler registration and broadcasting are
 * synchronized.
 */
package ultrasound;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.renderscript.RenderScript;

import core.Bootstrap;
import app.dsc.Message2;
import imaging.ImageCodec;
import usb.Scheduler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * DeviceHub - Central device management hub.
 * <p>
 * Tracks the connected probe (attached over USB or named by UDP packets or the Wi-Fi SSID),
 * listens for UDP status packets and forwards events to registered handlers.
 */
public class DeviceHub {

    // ==========================================================================
    // Event Types
    // ==========================================================================

    /**
     * Device changed. obj = probe.
     */
    public static final int MSG_DEVICE_CHANGED = 8001;
    /**
     * Scan request. obj = probe, arg1 = 1 when forced.
     */
    public static final int MSG_SCAN_REQUEST = 8002;
    /**
     * Flag state in arg1.
     */
    public static final int MSG_FLAG_UPDATE = 8003;
    /**
     * Level in arg1.
     */
    public static final int MSG_LEVEL_UPDATE = 8004;
    public static final int MSG_RESERVED_5 = 8005;
    /**
     * Result object in obj.
     */
    public static final int MSG_DATA_RESULT = 8006;
    /**
     * Code in arg1.
     */
    public static final int MSG_CODE_UPDATE = 8007;
    /**
     * Text message.
     */
    public static final int MSG_TEXT_UPDATE = 8008;

    // ==========================================================================
    // Static instance
    // ==========================================================================

    public static DeviceHub instance;
    /**
     * Polling thread. setWorkersEnabled(true) creates and starts it, and setWorkersEnabled(false)
     * sets it back to null, so null means no watcher is running.
     */
    public DeviceWatcher watcher = null;
    /**
     * UDP receiver thread. It is created by setWorkersEnabled(true) or requestRefresh(false). It
     * is closed and set to null by setWorkersEnabled(false), by shutdown, or by parsePacket when a
     * packet's byte sum comes out as zero.
     */
    public UdpListener listener = null;
    /**
     * Probe currently in use. Only applyDevice replaces it. It is sent as obj with
     * MSG_DEVICE_CHANGED and MSG_SCAN_REQUEST.
     */
    public ProbeSettings device = null;
    /**
     * Probe info from the latest type 0x00 packet. applyDevice hands it to a newly applied probe
     * through setInfo, and clears it when the probe is dropped.
     */
    public ProbeSettings.ProbeInfo pendingConfig = null;
    /**
     * Session built by the current device's createView. onStart runs when a device is applied.
     * onReset runs when the session is replaced, when the device is dropped, or at shutdown.
     */
    public ScanDevice session = null;
    /**
     * Filled from UDP packets and emptied by the listener after more than 3 seconds without one.
     * The watcher prefers it over the Wi-Fi SSID as the probe name, so every assignment in this
     * class stores a non-null string.
     */
    public String deviceId = "";
    /**
     * Name read from UDP packets. The listener empties it together with deviceId after 3 seconds
     * of silence.
     */
    public String deviceName = "";
    /**
     * Model names the app accepts. While it is null, both parseDevice and findDeviceByUsbIds
     * return null at once.
     */
    public String[] supportedModels = null;
    /**
     * Entries compared with a probe's modeCode in filterBlocked. A null array turns that filter
     * off.
     */
    public String[] blockedTypes = null;
    // ==========================================================================
    // Context & Dependencies
    // ==========================================================================

    public Context context;
    /**
     * Receivers of every broadcast. They are read and changed only inside methods synchronized on
     * this hub. addHandler compares by identity, so one Handler appears at most once.
     */
    public ArrayList<Handler> handlers;
    /**
     * The watcher sets this after it handles a new USB attachment. On the first later pass with no
     * attachment, it runs one USB lookup with ids 0, 0 and then clears the flag.
     */
    public boolean scanPending = false;

    /**
     * Only stores the context and creates an empty handler list. No thread starts until
     * setWorkersEnabled(true) is called.
     */
    public DeviceHub(Context context) {
        this.context = context;
        handlers = new ArrayList<>();
    }

    /**
     * Initialize dependencies; RenderScript setup runs on a background thread.
     *
     * @param context Application context
     */
    public static void initDependencies(Context context) {
        // Creates the shared preference store, app state and scheduler with this context before
        // anything else uses them. release later calls these same entry points with null to reset
        // and stop them.
        PreferenceStore.getInstance(context);
        AppState.setContext(context);
        Scheduler.getInstance(context);

        // Initialize library dependencies in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Short pause before setup. An interrupt only prints its stack trace, and
                    // setup still goes on.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Order of setup: create the RenderScript context, then run Bootstrap, then give
                // the codec the same context along with a holder that wraps it.
                RenderScript rs = RenderScript.create(context);
                Bootstrap.init(context);
                RenderScriptHolder holder = new RenderScriptHolder(rs);
                ImageCodec.getInstance().initScript(rs, holder);
            }
        }).start();
    }

    /**
     * Copy the characters of a string into a zero padded 32-byte buffer.
     *
     * @return 32-byte buffer
     */
    public static byte[] toPaddedBytes(String s) {
        // Each char is cast to one byte, which keeps only its low 8 bits. Strings longer than 32
        // chars are cut, and shorter ones leave trailing zeros. Example: "AB" gives 0x41, 0x42 and
        // thirty zero bytes.
        byte[] out = new byte[32];
        char[] ch = s.toCharArray();
        for (int i = 0; i < ch.length && i < out.length; i++) {
            out[i] = (byte) ch[i];
        }
        return out;
    }

    /**
     * Parse a received packet on the given hub.
     */
    public static void dispatchPacket(DeviceHub obj, byte[] arg) {
        obj.parsePacket(arg);
    }

    /**
     * Set device name.
     */
    public static String setDeviceName(DeviceHub obj, String val) {
        // Returns the stored value, so the call can be used as an expression. The UdpListener
        // calls it with "" to forget the name.
        obj.deviceName = val;
        return val;
    }

    /**
     * Get scan pending state.
     */
    public static boolean isScanPending(DeviceHub obj) {
        return obj.scanPending;
    }

    /**
     * Set scan pending state.
     */
    public static boolean setScanPending(DeviceHub obj, boolean val) {
        // Returns the new value. The watcher sets it to true after a USB attachment and back to
        // false after the follow-up lookup.
        obj.scanPending = val;
        return val;
    }

    /**
     * Get singleton instance.
     *
     * @param context Application context
     * @return DeviceHub instance
     */
    public static synchronized DeviceHub getInstance(Context context) {
        // Only the first call with a non-null context builds the hub and starts dependency setup.
        // Later calls ignore their context. A call with null before that returns null. release
        // sets instance back to null, so the next call with a context builds a fresh hub.
        if (instance == null && context != null) {
            instance = new DeviceHub(context);
            initDependencies(context);
        }
        return instance;
    }

    // ==========================================================================
    // Event Broadcasting
    // ==========================================================================

    /**
     * Broadcast message to all registered handlers.
     *
     * @param _msg Message whose what, obj and arg1 are copied
     */
    public final synchronized void broadcast(Message _msg) {
        // Each handler gets its own Message, because one Message can be queued on only one
        // Handler. Only what, obj and arg1 are copied, so arg2, data and replyTo of the input do
        // not reach the handlers.
        for (int i = 0; i < handlers.size(); i++) {
            Handler h = handlers.get(i);
            Message m = h.obtainMessage();
            m.what = _msg.what;
            m.obj = _msg.obj;
            m.arg1 = _msg.arg1;
            h.sendMessage(m);
        }
    }

    /**
     * Apply device configuration.
     *
     * @param newDev New probe/device
     * @return true if device changed
     */
    public boolean applyDevice(ProbeSettings newDev) {
        // A non-null probe always replaces the current one, even one of the same model. A null
        // probe drops the current one only when there is no session or the session is not ready.
        // So a null lookup leaves a ready session and its probe running.
        boolean changed = false;

        if (newDev != null) {
            device = newDev;
            changed = true;
        } else if (device != null) {
            if (session == null || !session.isReady()) {
                device = null;
                changed = true;
                // The packet info is cleared along with the probe, so info gathered for the old
                // probe is not handed to the next one.
                pendingConfig = null;
            }
        }

        if (changed) {
            // The old session is reset before the new one is created, so the old and new sessions
            // are never active together inside this method.
            if (session != null)
                session.onReset();
            if (device != null) {
                // Order of steps: create the session, link it back to this hub, start it, then
                // pass the latest packet info, which may be null if no type 0x00 packet has
                // arrived.
                session = device.createView();
                session.hub = this;
                session.onStart();
                device.setInfo(pendingConfig);
            } else {
                session = null;
            }
        }

        // Handlers get the new probe as obj, or null when the probe was dropped. Nothing is sent
        // when nothing changed.
        if (changed) {
            Message m = new Message();
            m.what = MSG_DEVICE_CHANGED;
            m.obj = device;
            broadcast(m);
        }

        return changed;
    }

    /**
     * Parse device model string into Probe object.
     *
     * @param model Model identification string
     * @return Probe instance or null if not supported or blocked
     */
    public ProbeSettings parseDevice(String model) {
        // Without a model list nothing can match, so the method returns null before looking at the
        // name.
        if (supportedModels == null) return null;
        ProbeSettings result = null;

        // Walks the accepted models in list order. Each entry equals at most one model name below,
        // and it matches only when the name starts with that model plus a space. So "SL-2 123"
        // matches an SL-2 entry but not an SL-2S entry, and "SL-2S 123" does not match SL-2.
        for (int i = 0; i < supportedModels.length; i++) {
            // Example: with supportedModels {"SV-1", "SL-3"} and the name "SL-3 A12", the first
            // entry matches no branch. The second entry builds the SL-3 probe, and the loop
            // breaks.
            if (supportedModels[i].equals("SV-1") && model.startsWith("SV-1 ")) {
                result = new Sv1Probe(model);
                break;
            }
            if (supportedModels[i].equals("SV-1S") && model.startsWith("SV-1S ")) {
                result = new Sv1sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SV-1A") && model.startsWith("SV-1A ")) {
                result = new Sv1aProbe(model);
                break;
            }
            if (supportedModels[i].equals("SV-1SA") && model.startsWith("SV-1SA ")) {
                result = new Sv1saProbe(model);
                break;
            }
            if (supportedModels[i].equals("SV-2") && model.startsWith("SV-2 ")) {
                result = new Sv2Probe(model);
                break;
            }
            if (supportedModels[i].equals("HD-1A") && model.startsWith("HD-1A ")) {
                result = new MicroConvexProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-1") && model.startsWith("SS-1 ")) {
                result = new SectorScanPreset(model);
                break;
            }
            if (supportedModels[i].equals("SS-2") && model.startsWith("SS-2 ")) {
                result = new Ss2Probe(model);
                break;
            }
            if (supportedModels[i].equals("SS-1A") && model.startsWith("SS-1A ")) {
                result = new MicroPreset(model);
                break;
            }
            if (supportedModels[i].equals("SS-1S") && model.startsWith("SS-1S ")) {
                result = new Ss1sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-2S") && model.startsWith("SS-2S ")) {
                result = new Ss2sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-3S") && model.startsWith("SS-3S ")) {
                result = new Ss3sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-1") && model.startsWith("SL-1 ")) {
                result = new Sl1Probe(model);
                break;
            }
            if (supportedModels[i].equals("SL-2") && model.startsWith("SL-2 ")) {
                result = new WlpProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-3") && model.startsWith("SL-3 ")) {
                result = new WhpDevice(model);
                break;
            }
            if (supportedModels[i].equals("SL-1S") && model.startsWith("SL-1S ")) {
                result = new Sl1sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-2S") && model.startsWith("SL-2S ")) {
                result = new Sl2sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-3S") && model.startsWith("SL-3S ")) {
                result = new Sl3sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-2C") && model.startsWith("SL-2C ")) {
                result = new Sl2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-3C") && model.startsWith("SS-3C ")) {
                result = new Ss3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-3V") && model.startsWith("SL-3V ")) {
                result = new Sl3vProbe(model);
                break;
            }
            if (supportedModels[i].equals("SC-1S") && model.startsWith("SC-1S ")) {
                result = new Sc1sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SC-2S") && model.startsWith("SC-2S ")) {
                result = new Sc2sProbe(model);
                break;
            }
            if (supportedModels[i].equals("SF-1") && model.startsWith("SF-1 ")) {
                result = new Sf1Probe(model);
                break;
            }
            if (supportedModels[i].equals("SF-1A") && model.startsWith("SF-1A ")) {
                result = new Sf1aProbe(model);
                break;
            }
            if (supportedModels[i].equals("SF-1B") && model.startsWith("SF-1B ")) {
                result = new Sf1bProbe(model);
                break;
            }
            if (supportedModels[i].equals("SU-1") && model.startsWith("SU-1 ")) {
                result = new ScannerDevice(model);
                break;
            }
            if (supportedModels[i].equals("SU-2") && model.startsWith("SU-2 ")) {
                result = new Su2Probe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1") && model.startsWith("SX-1 ")) {
                result = new Sx1Probe(model);
                break;
            }
            if (supportedModels[i].equals("SL-2T") && model.startsWith("SL-2T ")) {
                result = new Sl2tProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-3T") && model.startsWith("SL-3T ")) {
                result = new Sl3tProbe(model);
                break;
            }
            if (supportedModels[i].equals("KL-1") && model.startsWith("KL-1 ")) {
                result = new Kl1Probe(model);
                break;
            }
            if (supportedModels[i].equals("KL-2") && model.startsWith("KL-2 ")) {
                result = new Kl2Probe(model);
                break;
            }
            if (supportedModels[i].equals("KC-1") && model.startsWith("KC-1 ")) {
                result = new Kc1Probe(model);
                break;
            }

            if (supportedModels[i].equals("SS-3T") && model.startsWith("SS-3T ")) {
                result = new Ss3tProbe(model);
                break;
            }

            if (supportedModels[i].equals("SL-2H") && model.startsWith("SL-2H ")) {
                result = new Sl2hProbe(model);
                break;
            }

            if (supportedModels[i].equals("SL-5C") && model.startsWith("SL-5C ")) {
                result = new Sl5cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1C") && model.startsWith("SX-1C ")) {
                result = new Sx1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-5C") && model.startsWith("SS-5C ")) {
                result = new Ss5cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-5H") && model.startsWith("SS-5H ")) {
                result = new Ss5hProbe(model);
                break;
            }
            if (supportedModels[i].equals("KL-3C") && model.startsWith("KL-3C ")) {
                result = new Kl3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("KL-4C") && model.startsWith("KL-4C ")) {
                result = new Kl4cProbe(model);
                break;
            }
            if (supportedModels[i].equals("KC-3C") && model.startsWith("KC-3C ")) {
                result = new Kc3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("KC-1C") && model.startsWith("KC-1C ")) {
                result = new Kc1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("KC-2C") && model.startsWith("KC-2C ")) {
                result = new Kc2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-3C") && model.startsWith("SL-3C ")) {
                result = new Sl3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-3H") && model.startsWith("SS-3H ")) {
                result = new Ss3hProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-2C") && model.startsWith("SX-2C ")) {
                result = new ProbeSx2Config(model);
                break;
            }
            if (supportedModels[i].equals("SX-3C") && model.startsWith("SX-3C ")) {
                result = new Sx3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-4C") && model.startsWith("SX-4C ")) {
                result = new SxCProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-5C") && model.startsWith("SX-5C ")) {
                result = new Sx5cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1T") && model.startsWith("SX-1T ")) {
                result = new SxOneTProbe(model);
                break;
            }
            if (supportedModels[i].equals("SC-2C") && model.startsWith("SC-2C ")) {
                result = new Sc2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-3HS") && model.startsWith("SS-3HS ")) {
                result = new Ss3hsProbe(model);
                break;
            }
            if (supportedModels[i].equals("KC-3CS") && model.startsWith("KC-3CS")) {
                result = new Kc3csProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1CS") && model.startsWith("SX-1CS ")) {
                result = new SxSProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-2CS") && model.startsWith("SX-2CS ")) {
                result = new Sx2csProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1CT") && model.startsWith("SX-1CT ")) {
                result = new Sx1ctProbe(model);
                break;
            }
            if (supportedModels[i].equals("KW-1C") && model.startsWith("KW-1C ")) {
                result = new Kw1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("PA-1C") && model.startsWith("PA-1C ")) {
                result = new Pa1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SA-1C") && model.startsWith("SA-1C ")) {
                result = new Sa1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SW-1C") && model.startsWith("SW-1C ")) {
                result = new Sw1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SW-2C") && model.startsWith("SW-2C ")) {
                result = new Sw2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-8CT") && model.startsWith("SX-8CT ")) {
                result = new ProbeSx8Config(model);
                break;
            }
            if (supportedModels[i].equals("SL-5V") && model.startsWith("SL-5V ")) {
                result = new Sl5vProbe(model);
                break;
            }
            // Names for this model are built with the same class that the SL-5V branch uses.
            if (supportedModels[i].equals("DM-1L") && model.startsWith("DM-1L ")) {
                result = new Sl5vProbe(model);
                break;
            }
            if (supportedModels[i].equals("KX-1C") && model.startsWith("KX-1C ")) {
                result = new Kx1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("KX-1CT") && model.startsWith("KX-1CT ")) {
                result = new KxProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-1C") && model.startsWith("US-1C ")) {
                result = new Us1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-1H") && model.startsWith("US-1H ")) {
                result = new Us1hProbe(model);
                break;
            }

            if (supportedModels[i].equals("UL-1C") && model.startsWith("UL-1C ")) {
                result = new Ul1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("UX-1C") && model.startsWith("UX-1C ")) {
                result = new UxProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-3SA") && model.startsWith("SS-3SA ")) {
                result = new Ss3saProbe(model);
                break;
            }
            if (supportedModels[i].equals("SR-1C") && model.startsWith("SR-1C ")) {
                result = new Sr1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SR-2C") && model.startsWith("SR-2C ")) {
                result = new Sr2cProbe(model);
                break;
            }

            if (supportedModels[i].equals("SX-4CS") && model.startsWith("SX-4CS ")) {
                result = new Sx4csDevice(model);
                break;
            }
            if (supportedModels[i].equals("SX-2CT") && model.startsWith("SX-2CT ")) {
                result = new Sx2ctProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-1B") && model.startsWith("SS-1B ")) {
                result = new Ss1bProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-7C") && model.startsWith("SX-7C ")) {
                result = new SxSevenCProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-7L") && model.startsWith("SX-7L ")) {
                result = new SxSevenLProbe(model);
                break;
            }
            if (supportedModels[i].equals("UL-3C") && model.startsWith("UL-3C ")) {
                result = new Ul3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-3C") && model.startsWith("US-3C ")) {
                result = new Us3cProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-2C") && model.startsWith("US-2C ")) {
                result = new Us2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-5HS") && model.startsWith("SS-5HS ")) {
                result = new Ss5hsProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-5H") && model.startsWith("SL-5H ")) {
                result = new Sl5hProbe(model);
                break;
            }
            if (supportedModels[i].equals("UX-2C") && model.startsWith("UX-2C ")) {
                result = new Ux2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-5H") && model.startsWith("SX-5H ")) {
                result = new Sx5hProbe(model);
                break;
            }
            if (supportedModels[i].equals("UX-8C") && model.startsWith("UX-8C ")) {
                result = new Ux8cProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-2T") && model.startsWith("US-2T ")) {
                result = new Us2tProbe(model);
                break;
            }
            if (supportedModels[i].equals("EQ-1") && model.startsWith("EQ-1 ")) {
                result = new Eq1Probe(model);
                break;
            }
            if (supportedModels[i].equals("SU-3") && model.startsWith("SU-3 ")) {
                result = new Su3Probe(model);
                break;
            }
            if (supportedModels[i].equals("SV-3") && model.startsWith("SV-3 ")) {
                result = new Sv3Probe(model);
                break;
            }
            if (supportedModels[i].equals("HD-2") && model.startsWith("HD-2 ")) {
                result = new RemoteConvexProbe(model);
                break;
            }
            if (supportedModels[i].equals("SV-1E") && model.startsWith("SV-1E ")) {
                result = new Sv1eProbe(model);
                break;
            }
            if (supportedModels[i].equals("SU-3A") && model.startsWith("SU-3A ")) {
                result = new Su3aProbe(model);
                break;
            }
            if (supportedModels[i].equals("PL-1C") && model.startsWith("PL-1C ")) {
                result = new Pl1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("UL-1H") && model.startsWith("UL-1H ")) {
                result = new Ul1hProbe(model);
                break;
            }
            if (supportedModels[i].equals("EQ-2") && model.startsWith("EQ-2 ")) {
                result = new Eq2Probe(model);
                break;
            }
            if (supportedModels[i].equals("SF-2") && model.startsWith("SF-2 ")) {
                result = new Sf2Probe(model);
                break;
            }
            if (supportedModels[i].equals("EQ-3") && model.startsWith("EQ-3 ")) {
                result = new Eq3Probe(model);
                break;
            }
            if (supportedModels[i].equals("EU-1C") && model.startsWith("EU-1C ")) {
                result = new Eu1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-3D") && model.startsWith("US-3D ")) {
                result = new Us3dProbe(model);
                break;
            }
            if (supportedModels[i].equals("US-1E") && model.startsWith("US-1E ")) {
                result = new Us1eProbe(model);
                break;
            }
            if (supportedModels[i].equals("UL-1E") && model.startsWith("UL-1E ")) {
                result = new Ul1eProbe(model);
                break;
            }
            if (supportedModels[i].equals("PA-2C") && model.startsWith("PA-2C ")) {
                result = new Pa2cProbe(model);
                break;
            }
            if (supportedModels[i].equals("ST-1C") && model.startsWith("ST-1C ")) {
                result = new St1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("EX-1C") && model.startsWith("EX-1C ")) {
                result = new Ex1cProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-8CX") && model.startsWith("SX-8CX ")) {
                result = new SxProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1X") && model.startsWith("SX-1X ")) {
                result = new ProbeSx1Config(model);
                break;
            }
            if (supportedModels[i].equals("SS-1SA") && model.startsWith("SS-1SA ")) {
                result = new Ss1saProbe(model);
                break;
            }
            if (supportedModels[i].equals("AS200") && model.startsWith("AS200 ")) {
                result = new As200Probe(model);
                break;
            }
            if (supportedModels[i].equals("EX-32") && model.startsWith("EX-32 ")) {
                result = new Ex32Probe(model);
                break;
            }
            if (supportedModels[i].equals("MT-50") && model.startsWith("MT-50 ")) {
                result = new Mt50Probe(model);
                break;
            }
            if (supportedModels[i].equals("SX-7T") && model.startsWith("SX-7T ")) {
                result = new ProbeSx7Config(model);
                break;
            }
            if (supportedModels[i].equals("SX-1CSS") && model.startsWith("SX-1CSS ")) {
                result = new Sx1cssProbe(model);
                break;
            }
            if (supportedModels[i].equals("SL-5CS") && model.startsWith("SL-5CS ")) {
                result = new Sl5csProbe(model);
                break;
            }
            if (supportedModels[i].equals("SS-5CS") && model.startsWith("SS-5CS ")) {
                result = new Ss5csProbe(model);
                break;
            }
            if (supportedModels[i].equals("SX-1CTS") && model.startsWith("SX-1CTS ")) {
                result = new Sx1ctsProbe(model);
                break;
            }
            if (supportedModels[i].equals("AS600") && model.startsWith("AS600 ")) {
                result = new As600Probe(model);
                break;
            }
            if (supportedModels[i].equals("UX-2D") && model.startsWith("UX-2D ")) {
                result = new Ux2dProbe(model);
                break;
            }
            if (supportedModels[i].equals("UX-8P") && model.startsWith("UX-8P ")) {
                result = new DualChannelDevice(model);
                break;
            }

            if (supportedModels[i].equals("SS-6C") && model.startsWith("SS-6C ")) {
                result = new Ss6cProbe(model);
                break;
            }

            // The models below keep scanning the list; a later match replaces the result.
            if (supportedModels[i].equals("DW-C1") && model.startsWith("DW-C1 ")) {
                // There is no break here, so the loop goes on through the remaining entries. Any
                // later entry that matches the same name, in a breaking or non-breaking branch,
                // overwrites this result. With no such match, this probe is returned after the
                // last entry.
                result = new Dwc1Probe(model);
            }

            if (supportedModels[i].equals("DW-L1") && model.startsWith("DW-L1 ")) {
                result = new Dwl1Probe(model);
            }

            if (supportedModels[i].equals("DW-X1") && model.startsWith("DW-X1 ")) {
                result = new Dwx1Probe(model);
            }

            if (supportedModels[i].equals("DW-C2") && model.startsWith("DW-C2 ")) {
                result = new Dwc2Probe(model);
            }
            if (supportedModels[i].equals("DW-L2") && model.startsWith("DW-L2 ")) {
                result = new Dwl2Probe(model);
            }

            if (supportedModels[i].equals("DW-P1") && model.startsWith("DW-P1 ")) {
                result = new Dwp1Probe(model);
            }
            if (supportedModels[i].equals("AL200") && model.startsWith("AL200 ")) {
                result = new Al200Probe(model);
            }
            if (supportedModels[i].equals("BC-5B") && model.startsWith("BC-5B ")) {
                result = new Bc5bProbe(model);
            }
            if (supportedModels[i].equals("BC-5C") && model.startsWith("BC-5C ")) {
                result = new Bc5cProbe(model);
            }
            if (supportedModels[i].equals("BC-5H") && model.startsWith("BC-5H ")) {
                result = new Bc5hProbe(model);
            }
            if (supportedModels[i].equals("BD-51H") && model.startsWith("BD-51H ")) {
                result = new Bd51hProbe(model);
            }
            if (supportedModels[i].equals("BL-1B") && model.startsWith("BL-1B ")) {
                result = new Bl1bProbe(model);
            }
            if (supportedModels[i].equals("BL-1C") && model.startsWith("BL-1C ")) {
                result = new Bl1cProbe(model);
            }
            if (supportedModels[i].equals("BL-1H") && model.startsWith("BL-1H ")) {
                result = new Bl1hProbe(model);
            }
            if (supportedModels[i].equals("BL-4C") && model.startsWith("BL-4C ")) {
                result = new Bl4cProbe(model);
            }
            if (supportedModels[i].equals("PA-3C") && model.startsWith("PA-3C ")) {
                result = new Pa3cProbe(model);
            }
            if (supportedModels[i].equals("UX-5C") && model.startsWith("UX-5C ")) {
                result = new Ux5cProbe(model);
            }
            if (supportedModels[i].equals("UX-8T") && model.startsWith("UX-8T ")) {
                result = new DualSubProbe(model);
            }
            if (supportedModels[i].equals("US-1H") && model.startsWith("US-1H ")) {
                result = new Us1hProbe(model);
            }
            if (supportedModels[i].equals("PA-4C") && model.startsWith("PA-4C ")) {
                result = new Pa4cProbe(model);
            }
            if (supportedModels[i].equals("MX9") && model.startsWith("MX9 ")) {
                result = new Mx9Probe(model);
            }
            if (supportedModels[i].equals("MX6") && model.startsWith("MX6 ")) {
                result = new MX6Device(model);
            }
        }

        // The chosen probe still passes through the blocked-type filter, so a name that matched
        // can still come back as null.
        return filterBlocked(result);
    }

    // ==========================================================================
    // Public API
    // ==========================================================================

    public synchronized void addHandler(Handler h) {
        // Null is ignored, and a Handler that is already registered is not added again. Handlers
        // are compared by identity, so each registered Handler receives one copy per broadcast.
        if (h == null) return;
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i) == h) {
                return;
            }
        }
        handlers.add(h);
    }

    /**
     * Parse a received UDP packet.
     * <p>
     * Byte 7 is the packet type: 0x00 carries the probe info (bytes 8, 11, 12 and strings at
     * 16, 32, 48 and 64), 0x80 carries the device name at 16 and the device id at 32. When the
     * sum of all bytes but the last is zero in its low byte, the UDP listener is stopped.
     * Packets too short for their type are ignored.
     *
     * @param data Packet bytes
     */
    public final void parsePacket(byte[] data) {

        // Index 7 holds the packet type, so eight bytes is the minimum. Null or shorter input is
        // dropped without touching any state.
        if (data == null || data.length < 8) {
            return;
        }

        // Packets must start with the four fixed header bytes. The (byte) casts are needed because
        // values above 0x7F are negative as Java bytes, so 0xAA compares as -86.
        if (data[0] != 0x55 || data[1] != (byte) 0xAA || data[2] != (byte) 0xFF || data[3] != 0x00) {
            return;
        }

        // Adds every byte except the last with byte wrap-around, so only the low 8 bits remain.
        // Example: 0x55 + 0xAA = 0xFF, and adding 0xFF gives 0x1FE, which wraps to 0xFE.
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        sum = (byte) (0xFF & sum);

        // The mask turns the type into 0..255, so a type byte of 0x80 compares as 128 instead of
        // -128.
        int type = 0x00FF & data[7];

        if (type == 0x00) {

            // Type 0x00 reads up to byte 95, the end of the 32-byte string at offset 64, so 96
            // bytes is the minimum length.
            if (data.length < 96) {
                return;
            }

            // Power, boost and push mode are single unsigned bytes at 8, 11 and 12, so each falls
            // in 0..255. Bytes 9, 10 and 13 to 15 are not read.
            int power = 0x00FF & data[8];

            int boost = 0x00FF & data[11];

            int pushMode = 0x00FF & data[12];

            // Zero-padded text fields follow. The 16 bytes at 16 and at 32 only go into the info
            // object. The 16 bytes at 48 become deviceName, and the 32 bytes at 64 become
            // deviceId, which the watcher may then use as the probe name.
            String id = "";
            byte[] rawId = new byte[16];
            System.arraycopy(data, 16, rawId, 0, 16);
            id = bytesToString(rawId);

            String label = "";
            byte[] rawLabel = new byte[16];
            System.arraycopy(data, 32, rawLabel, 0, 16);
            label = bytesToString(rawLabel);


            // rawId is reused as a scratch buffer. deviceName and deviceId are written to the hub
            // here, before pendingConfig is replaced, so the watcher can see the new names a
            // moment before the new info.
            rawId = new byte[16];
            System.arraycopy(data, 48, rawId, 0, 16);
            deviceName = bytesToString(rawId);

            rawId = new byte[32];
            System.arraycopy(data, 64, rawId, 0, 32);
            deviceId = bytesToString(rawId);
            // A new info object is built for every packet. setInfo is only called from
            // applyDevice, so info that arrives after a probe was applied reaches a probe only at
            // the next device change.
            pendingConfig = new ProbeSettings.ProbeInfo();


            // type is 0 here, because only the type 0x00 branch builds the info object.
            pendingConfig.type = type;
            pendingConfig.power = power;
            pendingConfig.boost = boost;
            pendingConfig.pushMode = pushMode;
            pendingConfig.id = id;
            pendingConfig.label = label;
            pendingConfig.deviceId = deviceId;
            pendingConfig.deviceName = deviceName;


        } else if (type == 0x80) {

            // Type 0x80 reads a 24-byte string at offset 32, which ends at byte 55, so 56 bytes is
            // the minimum. This type updates only the two names and leaves pendingConfig as it
            // was.
            if (data.length < 56) {
                return;
            }

            String value = "";
            byte[] rawValue = new byte[16];
            System.arraycopy(data, 16, rawValue, 0, rawValue.length);
            value = bytesToString(rawValue);
            deviceName = value;

            value = "";
            rawValue = new byte[24];
            System.arraycopy(data, 32, rawValue, 0, rawValue.length);
            value = bytesToString(rawValue);
            deviceId = value;
        }

        // Reached by every packet that has the header and passes its type's length check,
        // including packets of any other type. When parsePacket runs on the listener's own thread,
        // close sets the stop flag, so the receive loop ends after the current pass.
        if (sum == 0x00) {

            if (listener != null) {
                listener.close();
                listener = null;
            }
        }
    }

    /**
     * Shutdown hub and release resources.
     */
    public void shutdown() {
        // setWorkersEnabled(false) already halts the watcher and closes the listener and sets both
        // to null, so the two checks below find null. The session is reset, but device and session
        // keep their values and no MSG_DEVICE_CHANGED is sent.
        setWorkersEnabled(false);
        if (session != null) {
            session.onReset();
        }
        if (watcher != null) {
            watcher.halt();
        }
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    /**
     * Set supported probe models.
     *
     * @param models Array of supported model strings
     */
    public void setSupportedModels(String[] models) {
        // A null array is ignored, so the previous list stays in force.
        if (models != null) {
            supportedModels = models;
        }
    }

    /**
     * Set supported and blocked model types.
     *
     * @param supported Array of supported model strings
     * @param blocked   Array of blocked model types
     */
    public void setModelLists(String[] supported, String[] blocked) {
        // Unlike the supported list, the blocked list is replaced even by null, and null turns the
        // blocked filter off.
        if (supported != null) {
            supportedModels = supported;
        }
        blockedTypes = blocked;
    }

    /**
     * Find and create Probe instance by USB Vendor ID and Product ID.
     * <p>
     * Maps USB IDs to Probe objects named with the serial number.
     *
     * @param vendorId  USB Vendor ID
     * @param productId USB Product ID
     * @return Configured Probe instance or null
     */
    public ProbeSettings findDeviceByUsbIds(int vendorId, int productId) {

        // Without a model list no probe can be built, so the method returns null.
        if (supportedModels == null) return null;

        // The scheduler's name is read once per call. It is only used for entries that share the
        // common product id further down.
        String deviceId = Scheduler.currentSsid();
        String serial = Scheduler.getSerial();

        String unit = "";

        // The unit suffix is the serial without its first three characters, so "XYZ0042" gives
        // "0042". A serial of three characters or fewer, including an empty one, gets the fixed
        // default string instead.
        if (!serial.isEmpty() && serial.length() > 3) {
            unit = serial.substring(3);
        } else {
            unit = "BGCA001";
        }

        // Entries are checked in list order, and the first hit returns. The four fixed models each
        // need their own product id. Every other entry needs the shared product id and a scheduler
        // name starting with that entry's model. Example: product 0xBCFF with the name "US-2C 7"
        // returns "US-2C 7 0042".
        for (int i = 0; i < supportedModels.length; i++) {
            if (supportedModels[i].equals("UL-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC01) {

                    return new Ul1cUnit("UL-1C " + unit);
                }
            } else if (supportedModels[i].equals("US-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC0C) {

                    return new Us1cUnit("US-1C " + unit);
                }
            } else if (supportedModels[i].equals("UX-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC1C) {

                    return new UxDevice("UX-1C " + unit);
                }
            } else if (supportedModels[i].equals("UW-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC08) {

                    return new Uw1cUnit("UW-1C " + unit);
                }
            } else {


                // These are the same vendor id value as above, written in lower-case hex.
                if (vendorId == 0x04b4 && productId == 0xbcff) {
                    // With an empty name, none of these entries can match. The method then returns
                    // null unless one of the four fixed models appears later in the list.
                    if (!deviceId.isEmpty()) {


                        if (supportedModels[i].equals("UL-3C") && deviceId.startsWith("UL-3C")) {

                            return new Ul3cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("US-3C") && deviceId.startsWith("US-3C")) {

                            return new Us3cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("US-2C") && deviceId.startsWith("US-2C")) {

                            return new Us2cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-8C") && deviceId.startsWith("UX-8C")) {

                            return new Ux8cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("US-2T") && deviceId.startsWith("US-2T")) {

                            return new Us2tUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("PL-1C") && deviceId.startsWith("PL-1C")) {

                            return new Pl1cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UL-1H") && deviceId.startsWith("UL-1H")) {

                            return new Ul1hUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("EU-1C") && deviceId.startsWith("EU-1C")) {

                            return new Eu1cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UL-1E") && deviceId.startsWith("UL-1E")) {

                            return new Ul1eUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("US-1E") && deviceId.startsWith("US-1E")) {

                            return new Us1eUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("PA-2C") && deviceId.startsWith("PA-2C")) {

                            return new Pa2cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-2D") && deviceId.startsWith("UX-2D")) {

                            return new Ux2dUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-8P") && deviceId.startsWith("UX-8P")) {

                            return new Ux8pUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("SS-6C") && deviceId.startsWith("SS-6C")) {

                            return new Ss6cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-2C") && deviceId.startsWith("UX-2C")) {

                            return new Ux2cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("KW-1C") && deviceId.startsWith("KW-1C")) {

                            return new Kw1cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("PA-3C") && deviceId.startsWith("PA-3C")) {

                            return new Pa3cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-5C") && deviceId.startsWith("UX-5C")) {

                            return new Ux5cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("UX-8T") && deviceId.startsWith("UX-8T")) {

                            return new Ux8tUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("US-1H") && deviceId.startsWith("US-1H")) {

                            return new Us1hUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("PA-4C") && deviceId.startsWith("PA-4C")) {

                            return new Pa4cUnit(deviceId + " " + unit);
                        } else if (supportedModels[i].equals("MX6") && deviceId.startsWith("MX6")) {

                            return new Mx6Unit(deviceId + " " + unit);
                        }
                    }
                }
            }
        }

        // Also the result when the ids match nothing, as in the 0, 0 lookup the watcher makes
        // after a USB detach.
        return null;
    }

    /**
     * Enable or disable worker threads.
     *
     * @param _enabled Enable state
     */
    public void setWorkersEnabled(boolean _enabled) {
        // Each thread is created only when its field is null, so a repeated enable does not start
        // a second copy. On disable, the watcher finishes its current pass before it sees the halt
        // flag and stops, while the listener's socket is closed at once.
        if (_enabled == true) {

            if (watcher == null) {
                watcher = new DeviceWatcher();
                watcher.start();
            }

            if (listener == null) {
                listener = new UdpListener();
                listener.start();
            }
        } else {

            if (watcher != null) {
                watcher.halt();
                watcher = null;
            }
            if (listener != null) {
                listener.close();
                listener = null;
            }
        }
    }

    /**
     * Read the 16-byte string at offset 28 of a packet.
     */
    public final String extractSerial(byte[] packet) {
        // Reads bytes 28 to 43, so the packet needs at least 44 bytes. A shorter one makes
        // arraycopy throw IndexOutOfBoundsException.
        byte[] rawSerial = new byte[16];
        System.arraycopy(packet, 28, rawSerial, 0, 16);
        String serial = bytesToString(rawSerial);
        return serial;
    }

    /**
     * Read the 24-byte string at offset 4 of a packet.
     */
    public final String extractName(byte[] packet) {
        // Reads bytes 4 to 27, so the packet needs at least 28 bytes, or arraycopy throws.
        byte[] rawName = new byte[24];
        System.arraycopy(packet, 4, rawName, 0, 24);
        return bytesToString(rawName);
    }

    /**
     * Convert byte array to ASCII string, skipping 0x00 bytes.
     */
    public final String bytesToString(byte[] bytes) {
        // Each byte widens as a signed value, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF
        // rather than Latin-1 letters. Zero bytes are skipped wherever they occur instead of
        // ending the string, so the bytes 'A', 0, 'B' give "AB".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != (byte) 0x00) {
                stringBuilder.append((char) bytes[i]);
            }
        }
        String result = stringBuilder.toString();
        return result;
    }

    /**
     * Validate protocol frame.
     * <p>
     * At least 64 bytes, header 0x55, 0xAA, and the low byte of the sum of all bytes but the
     * last equal to byte 63.
     */
    public final boolean isValidFrame(byte[] data) {
        // The checksum is stored at index 63, so at least 64 bytes are needed. For a 64-byte
        // frame, the sum covers bytes 0 to 62 and is compared with byte 63 as a signed byte on
        // both sides.
        if (data.length < (8 * 8))
            return false;
        if ((data[0] & 0xFF) != (0x55))
            return false;
        if ((data[1] & 0xFF) != (0xAA))
            return false;
        // Validate checksum
        byte sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            // Masking to 0xFF and then adding into a byte keeps only the low 8 bits, which is the
            // same result as a plain byte sum.
            sum += (data[i] & 0xFF);
        }
        sum = (byte) (0xFF & sum);

        return sum == data[63];
    }

    /**
     * Release resources and reset singletons.
     */
    public synchronized void release() {
        // Resets the shared singletons, drops every handler, and clears instance so the next
        // getInstance builds a new hub. Worker threads and the session are left as they are here;
        // shutdown is the method that stops them.
        PreferenceStore.getInstance(null).reset();
        Scheduler.getInstance(null).stop();
        AppState.setContext(null);
        handlers.clear();
        instance = null;
    }

    /**
     * Clear all registered handlers.
     */
    public synchronized void clearHandlers() {
        if (handlers != null) {
            handlers.clear();
        }
    }

    /**
     * Remove specific handler.
     *
     * @param h Handler to remove
     */
    public synchronized void removeHandler(Handler h) {
        if (h == null) return;
        // Removes by identity. Because addHandler keeps entries unique, one removal is enough, and
        // a Handler that is not registered is ignored.
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i) == h) {
                handlers.remove(i);
                return;
            }
        }
    }

    /**
     * Enable or disable codec processing.
     *
     * @param _use True to enable codec
     */
    public void setEnabled(boolean _use) {
        // isReady reads this same codec flag back.
        ImageCodec.getInstance().setEnabled(_use);
    }

    /**
     * Apply blocked type filter.
     *
     * @param model Input model
     * @return Model or null if blocked
     */
    public final ProbeSettings filterBlocked(ProbeSettings model) {
        // modeCode is turned into text with "" + so it can be compared with the blocked strings.
        // For example, a modeCode of 3 is blocked by the entry "3". One equal entry is enough to
        // return null.
        if (blockedTypes == null || model == null) return model;

        for (String blocked : blockedTypes) {
            if (blocked.equals("" + model.modeCode)) {
                return null;
            }
        }
        return model;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get current scan transport session.
     *
     * @return Session or null
     */
    public ScanDevice getSession() {
        return session;
    }

    /**
     * Get current device.
     *
     * @return Probe instance
     */
    public ProbeSettings getDevice() {
        return device;
    }

    /**
     * Reports the codec flag set through setEnabled, not whether a probe or a session is active.
     */
    public boolean isReady() {
        return ImageCodec.getInstance().isEnabled();
    }

    /**
     * Thread that decides the current probe once a second. It prefers a USB attachment from the
     * scheduler and otherwise uses the UDP or Wi-Fi name. It calls applyDevice only when the name
     * differs from lastName, so an unchanged probe is not rebuilt on every pass.
     */
    public class DeviceWatcher extends Thread {

        /**
         * volatile, so a halt called from another thread is seen by the loop at its next check.
         */
        public volatile boolean running = true;
        /**
         * The attachment name or probe name that last produced a change. The same name is skipped
         * on later passes. A USB detach that drops the probe resets it to "", so the same name can
         * apply again.
         */
        public String lastName = "";

        public void halt() {
            running = false;
        }


        /**
         * Device id from UDP packets, else the Wi-Fi SSID.
         */
        public String currentName() {
            // The id reported over UDP wins, and the SSID is read only while that id is empty.
            if (context == null) return "";

            String name = getDeviceId();
            if (!name.isEmpty()) {
                return name;
            }
            return wifiSsid();
        }

        public final String wifiSsid() {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Android may return the SSID wrapped in double quotes. Removing the quotes lets the
            // name be compared with model prefixes.
            String ssid = wifiInfo.getSSID().replace("\"", "");
            return ssid;
        }

        @Override
        public void run() {
            while (running) {

                try {
                    // Each pass starts with a one-second pause. An exception during the pause is
                    // only printed.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A USB attachment takes priority. When one is present, the name-based lookup
                // below is skipped for this pass.
                Scheduler.Attachment attached = Scheduler.getInstance(context).poll();

                if (attached != null) {

                    // Only a new attachment name triggers a lookup. scanPending is set even when
                    // applyDevice reports no change, which happens when the lookup gave null and
                    // there was no device or its session was ready.
                    if (!lastName.equals(attached.name)) {

                        UsbDevice ud = attached.device;

                        ProbeSettings val = findDeviceByUsbIds(ud.getVendorId(), ud.getProductId());

                        if (applyDevice(val)) {

                            lastName = attached.name;
                        }

                        setScanPending(DeviceHub.this, true);
                    }
                    // Skips the name lookup, so a UDP or Wi-Fi name cannot replace a USB probe
                    // while it is attached.
                    continue;
                } else {
                    // After the attachment is gone, one lookup with ids 0, 0 is made. It matches
                    // no model and returns null, so applyDevice drops the probe unless its session
                    // is ready. lastName is cleared only when that drop happens.
                    if (isScanPending(DeviceHub.this)) {

                        ProbeSettings val = findDeviceByUsbIds(0, 0);

                        if (applyDevice(val)) {
                            lastName = "";
                        }
                        setScanPending(DeviceHub.this, false);
                    }
                }

                String name2 = currentName();
                // An empty name, or one starting with "<UNKNOWN" in any letter case, is skipped.
                // So losing the name does not by itself clear the probe on this path.
                if (!name2.isEmpty() && name2.toUpperCase().startsWith("<UNKNOWN") == false) {
                    if (!lastName.equals(name2)) {
                        // A null result still goes to applyDevice and may drop the current probe.
                        // If nothing changes, lastName keeps its old value, and the same name is
                        // parsed again on the next pass.
                        ProbeSettings val2 = parseDevice(name2);
                        if (applyDevice(val2)) {
                            lastName = name2;
                        }

                    }
                }
            }
        }
    }

    /**
     * Request device refresh and scan command.
     *
     * @param _never When true arg1 is 1; otherwise the UDP listener is started if needed
     */
    public synchronized void requestRefresh(boolean _never) {
        // arg1 stays 0 unless _never is true, and in that case the listener is left alone.
        // Otherwise a stopped listener is started before the broadcast, and a running one is kept.
        Message m = new Message();
        if (_never == true) {
            m.arg1 = 1;
        } else {
            if (listener == null) {
                listener = new UdpListener();
                listener.start();
            }
        }
        m.what = MSG_SCAN_REQUEST;
        // Sends the current probe, which may be null if none has been applied.
        m.obj = device;
        broadcast(m);
    }

    /**
     * Post result to handlers.
     *
     * @param rt Result object
     */
    public void postResult(Message2 rt) {
        Message m = new Message();
        m.what = MSG_DATA_RESULT;
        // The result object is passed by reference, so every handler receives the same instance.
        m.obj = rt;
        broadcast(m);
    }

    /**
     * Post toggle state change.
     *
     * @param state Toggle state
     */
    public void postToggle(boolean state) {
        Message m = new Message();
        m.what = MSG_FLAG_UPDATE;
        // Message carries only ints, so true is sent as 1 and false as 0.
        m.arg1 = 0;
        if (state) m.arg1 = 1;
        broadcast(m);
    }

    /**
     * Post level update.
     *
     * @param level Level
     */
    public void postLevel(int level) {
        Message m = new Message();
        m.what = MSG_LEVEL_UPDATE;
        // The level is passed through unchanged. broadcast copies arg1 into each handler's own
        // message.
        m.arg1 = level;
        broadcast(m);
    }

    /**
     * Post text message.
     *
     * @param text Message text
     */
    public void postText(String text) {
        Message m = new Message();
        m.what = MSG_TEXT_UPDATE;
        // The text goes in obj, and arg1 stays 0.
        m.obj = text;
        broadcast(m);
    }

    /**
     * Post code value.
     *
     * @param code Code value
     */
    public void postCode(int code) {
        Message m = new Message();
        m.what = MSG_CODE_UPDATE;
        // The code is passed through unchanged in arg1.
        m.arg1 = code;
        broadcast(m);
    }

    /**
     * Thread that binds UDP port 52012 and reads it with a 500 ms receive timeout plus a 500 ms
     * sleep per pass. Each datagram goes to parsePacket. deviceId and deviceName are emptied after
     * more than 3 seconds without any datagram.
     */
    public class UdpListener extends Thread {

        public DatagramSocket socket;
        /**
         * Starts at construction time, so the 3-second silence rule counts from when the listener
         * was created, not from its first packet.
         */
        public Date lastReceive = new Date();
        /**
         * Stop flag. close sets it, and the receive loop checks it at the start of each pass.
         */
        public boolean destory = false;

        public void close() {
            // The flag is set before the socket is closed. A receive that was blocked throws, is
            // treated as nothing received, and the loop then stops at its next check.
            destory = true;
            if (socket != null) {
                socket.close();
                socket.disconnect();
                socket = null;
            }
        }

        @Override
        public void run() {
            super.run();

            if (socket != null) {
                socket.close();
                socket = null;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // A failed bind is only printed. socket then stays null, nothing is ever received,
                // and after 3 seconds the names are emptied on every pass until close is called.
                socket = new DatagramSocket(52012);
                // The 500 ms timeout lets the loop wake up to check the stop flag and the silence
                // timer even when no packets arrive.
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (!destory) {
                // A fresh 1024-byte buffer is used on each pass. A longer datagram is cut to 1024
                // bytes by DatagramSocket.
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                boolean received = false;
                try {
                    if (socket != null) {
                        // receive blocks for at most the 500 ms timeout. Both a timeout and the
                        // exception from a socket closed by close end up in the catch below,
                        // counted as nothing received.
                        socket.receive(receivePacket);
                        received = true;
                    }
                } catch (IOException e) {
                }
                if (received) {
                    // Only the received length is copied, so parsePacket's length checks and
                    // checksum see the real datagram size rather than the whole buffer.
                    byte[] source = Arrays.copyOf(receiveData, receivePacket.getLength());
                    DeviceHub.this.parsePacket(source);
                    // The timer restarts for any datagram, including those that parsePacket
                    // rejects for a wrong header or short length.
                    lastReceive = new Date();
                } else {
                    // Forget the device when nothing arrived for 3 seconds
                    long deltaTime = System.currentTimeMillis() - lastReceive.getTime();
                    // Example: if the last datagram came at time t and nothing arrives until t +
                    // 3.2 s, deviceId and deviceName become empty. The watcher then falls back to
                    // the Wi-Fi SSID on its next pass.
                    if (deltaTime > (long) 3000) {
                        deviceId = "";
                        setDeviceName(DeviceHub.this, "");
                    }
                }
                try {
                    // Together with the receive timeout, each empty pass takes about one second,
                    // so the names are emptied on roughly the fourth silent pass.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A close() that came before the bind left this socket open: release the port.
            if (socket != null) socket.close();
        }
    }
}

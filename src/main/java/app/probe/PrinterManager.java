/*
 * Keeps one shared manager that finds a probe, opens a transport to it and passes its events on to
 * registered listeners. refresh asks the USB detector for a DeviceDescriptor and falls back to the
 * Wi-Fi scanner when that yields NONE. It then builds the matching printer through PrinterFactory
 * and opens its transport with this object as the callback. The transport reports back through
 * onConnected and onDisconnected, and the session made on connect feeds onValues. startPolling
 * repeats refresh on the static executor until stopPolling, so setExecutor has to supply an
 * executor first; status, session, printer, connected and connectionState are changed under this
 * instance's monitor.
 */
package app.probe;

import android.content.Context;

import app.dsc.Message2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class PrinterManager implements Source.Callback, DefaultSensor.SensorListener {
    public Context context;

    // Single shared instance of the manager
    public static PrinterManager instance;
    /**
     * Shared by all managers; startPolling submits its loop here and does nothing once the
     * executor is shut down.
     */
    public static ExecutorService executor;
    /**
     * The polling task reads this flag before every pass, so clearing it ends the loop after the
     * pass in progress.
     */
    public boolean polling;
    /**
     * Passed to both channel detectors on every refresh and replaced by each startPolling call.
     */
    public List<String> addresses;
    public Timer timer;
    public int attempts;

    public DataChannel scanner = null;
    public DataChannel discovery = null;
    /**
     * Copy-on-write, so the notification loops can run while listeners are added or removed on
     * other threads without a ConcurrentModificationException.
     */
    public List<Listener> listeners = new CopyOnWriteArrayList<>();

    public DeviceDescriptor status = DeviceDescriptor.NONE;
    /**
     * NONE and EMPTY placeholders stand in for no session, so refresh and onDisconnected call
     * isOpening, isOpen and stop without null checks.
     */
    public Source session = Source.NONE;
    public ProbeBase printer;
    public boolean connected = false;
    public DefaultSensor connectionState = DefaultSensor.EMPTY;

    public interface Listener {
        void onDevices(List<String> addresses);
        void onEnabled(boolean b);
        void onConnection(boolean b, DefaultSensor state);
        void onStatus(DeviceDescriptor status);
        void onNotice(Map<String, Object> params);
        void onRawImage(Message2 msg);
    }

    public PrinterManager(Context context) {
        this.context = context;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static void setExecutor(ExecutorService  executor) {
        PrinterManager.executor = executor;
    }

    /**
     * The context from the first call is kept; later contexts are ignored until reset clears the
     * instance.
     */
    public synchronized static PrinterManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterManager(context);
        }
        return instance;
    }

    @Override
    public void onReady(boolean enable) {
        for (Listener listener : listeners) {
            listener.onEnabled(enable);
        }
    }

    @Override
    public void onDisconnected() {
        synchronized (this) {
            session.stop();
            session = Source.NONE;
            status = DeviceDescriptor.NONE;
            // Listeners hear of a disconnect only on the change from connected to not connected,
            // so repeated disconnect callbacks notify once.
            if (connected) {
                connected = false;
                connectionState = DefaultSensor.EMPTY;
                for (Listener listener : listeners) {
                    listener.onConnection(false, connectionState); // Clear the connection state
                }
            }
        }
    }

    @Override
    public void onNames(List<String> addresses) {
        for (Listener listener : listeners) {
            listener.onDevices(addresses);
        }
    }

    @Override
    public void onConnected() {
        synchronized (this) {
            if (!connected) {
                connected = true;
                // Uses the printer built by the last refresh, so refresh must have run first; the
                // new state gets this manager as its listener on the next line.
                connectionState = printer.createSession(session);
                connectionState.setListener(this);
                for (Listener listener : listeners) {
                    listener.onConnection(true, connectionState); // Set the connection state
                }
            }
        }
    }

    @Override
    public void onValues(Map<String, Object> params) {
        // Both keys may arrive in one map; notices are sent before the raw image.
        if (params.containsKey("notice")) {
            // This is notification event
            Map<String, Object> notice = (Map<String, Object>) params.get("notice");
            for (Listener listener : listeners) {
                listener.onNotice(notice);
            }
        }
        if (params.containsKey("raw_image")) {
            Message2 msg = (Message2) params.get("raw_image");
            for (Listener listener : listeners) {
                listener.onRawImage(msg);
            }
        }
    }

    public DeviceDescriptor getStatus() {
        return status;
    }

    public DefaultSensor getConnectionState() {
        // Reads without taking the lock and returns EMPTY rather than an old state whenever the
        // flag is down.
        if (!connected) {
            return DefaultSensor.EMPTY;
        }
        return connectionState;
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return true;
    }

    /**
     * Drops the static instance so the next getInstance builds a new manager; this object stops
     * polling and loses its listeners.
     */
    public void reset() {
        instance = null;
        stopPolling();
        listeners.clear();
    }

    /**
     * Releases the printer and stops the session but leaves connected, status and the listeners
     * untouched, so no disconnect notice is sent from here.
     */
    public synchronized void close() {
        // Close associated session if any
        if (printer != null) {
            printer.release();
        }
        if (session != null) {
            session.stop();
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    public final void refresh() {
        // Both detectors are created on the first refresh and reused afterwards.
        if (discovery == null) {
            discovery = new UsbProbeDetector();
        }
        if (scanner == null) {
            scanner = new WifiScanner(context);
        }
        synchronized (this) {
            // While a transport is opening or open, no discovery runs; the Wi-Fi scanner is closed
            // and status keeps its last value.
            if (session.isOpening() || session.isOpen()) {
                scanner.close();
                return;
            }
            DeviceDescriptor previous = status;
            // Each detector gets the previous status and the current connection flags. The Wi-Fi
            // result is used only when USB returns NONE, and each path builds its printer with a
            // different factory method.
            status = discovery.createChannel(addresses, previous, connected, connectionState.isReady());
            if (status == DeviceDescriptor.NONE) {
                status = scanner.createChannel(addresses, previous, connected, connectionState.isReady());
                printer = PrinterFactory.getInstance().createDevice(status);
            } else {
                printer = PrinterFactory.getInstance().createAltDevice(status);
            }
            // Listeners run with the lock held and before the transport opens.
            for (Listener listener : listeners) {
                listener.onStatus(status);
            }
            session = printer.createTransport();
            session.setCallback(this);
            session.open(10000);
        }
    }

    public synchronized void startPolling(String[] address) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes to
        // that array show up in later refreshes.
        addresses = Arrays.asList(address);
        // Start polling unless it is already running
        if (!polling && !executor.isShutdown()) {
            polling = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    while (polling) {
                        try {
                            // Each refresh waits a second first, as the ultrasound stack's discovery
                            // does: the Wi-Fi scanner hears one beacon per refresh and forgets it
                            // after 3 s, so a longer wait would never find a probe by its beacon.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt clears the flag under the lock, so a later startPolling
                            // can start a new loop, then ends this task with an unchecked
                            // exception.
                            synchronized (PrinterManager.this) {
                                polling = false;
                            }
                            throw new RuntimeException(e);
                        }
                        refresh();
                    }
                }
            });
        }
    }

    public synchronized  void stopPolling() {
        // The running loop sees the cleared flag only after its current sleep and refresh finish.
        polling = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}

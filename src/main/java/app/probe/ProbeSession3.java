/*
 * Adapts a PrinterModel connection to the Source interface. attachConnection installs a DeviceLink
 * on the connection, and the link's callbacks set the connected flag, notify the state listener
 * and pass data and setting values to and from the data provider. The session registers a
 * SessionListener with the Scheduler when it is built, so a scheduler stop and a link stop both
 * end in stop(), whose stopped flag lets the close-and-report run once. connect, disconnect and
 * startHeartbeat call into connection and need attachConnection first. setCallback and
 * setDataProvider may come before or after attachConnection, because the link reads those fields
 * each time it fires.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;
import usb.Scheduler;

/**
 * Source backed by a PrinterModel connection; forwards link events to the
 * data provider and the state listener.
 */
public class ProbeSession3 extends Source {

    /**
     * Written only by the link's reset() (true) and stop() (false), so isConnected() stays false
     * until the link first resets.
     */
    public boolean connected = false;
    /**
     * Guards stop(): once true, later stop() calls return without closing or reporting again, and
     * setStopped(false) re-arms it.
     */
    public boolean stopped = false;

    public PrinterModel connection;

    public Source.Callback stateListener;
    public Source.DataProvider dataSink;
    /**
     * Created in the field initializer, which runs before the constructor body, so the object
     * registered there is the same one disconnect() later unregisters.
     */
    public ProbeSession3.SessionListener sessionListener = new ProbeSession3.SessionListener();

    /**
     * Registers with the scheduler on construction; disconnect() is the only place that unregisters.
     */
    public ProbeSession3() {
        Scheduler.getInstance(null).register(sessionListener);
    }

    /**
     * connection is null until attachConnection runs. disconnect(), stop() and setStopped set
     * stopped.
     */
    @Override
    public void disconnect() {
        this.connection.close();
        // After this, a scheduler onStop no longer reaches stop(); this path sets stopped without
        // calling stateListener.onDisconnected().
        Scheduler.getInstance(null).unregister(sessionListener);
        this.stopped = true;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void connect(int timeoutMs) {
        // Restarts the connection set by attachConnection, so calling this earlier throws
        // NullPointerException.
        this.connection.restart();
    }

    @Override
    public void setCallback(Source.Callback stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setDataProvider(Source.DataProvider dataSink) {
        this.dataSink = dataSink;
    }

    /**
     * Requires attachConnection and setCallback to have run first. It is reached from the
     * link's stop() and the scheduler's onStop(). Only the first call closes the connection and
     * reports it: the link's stop() that the close runs, and the listener's own stop on hearing
     * it, come back here and find the session stopped.
     */
    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        // Set before close() and the callback, so any stop() reached again from inside them
        // returns at the guard.
        stopped = true;
        this.connection.close();
        stateListener.onDisconnected();
    }

    public PrinterModel getConnection() {
        return connection;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Attach the connection and register the link callbacks on it.
     */
    public void attachConnection(PrinterModel conn) {
        connection = conn;

        // The anonymous link keeps the conn argument itself rather than the connection field, and
        // reads stateListener and dataSink from the session on every call.
        conn.setLink(new DeviceLink() {
            @Override
            public void start() {}

            @Override
            public void stop() {
                // Cleared before delegating, so isConnected() turns false even when stop() returns
                // early because the session was already stopped.
                connected = false;
                ProbeSession3.this.stop();
            }

            @Override
            public void reset() {
                connected = true;
                if (stateListener != null) {
                    stateListener.onConnected();
                }
            }

            @Override
            public void sendPayload(byte[] data) {
                // A payload is forwarded only while conn.pendingState is set; clearing it
                // afterwards drops later payloads until pendingState is set again.
                if (conn.pendingState != null && dataSink != null) {
                    Map<String, Object> interact = new HashMap<>();
                    interact.put("socket_state", data);
                    dataSink.onUpdate(interact);
                    conn.pendingState = null;
                }
            }

            @Override
            public void sendCommand(byte[] cmd) {}

            @Override
            public byte[] readData() {
                byte[] data = null;
                // With no data provider the link returns null instead of bytes.
                if (dataSink != null) {
                    data = dataSink.getBytes("");
                }
                return data;
            }

            @Override
            public void writeData(byte[] data) {}

            @Override
            public void setParams(Map<String, Object> params) {
                if (params != null && dataSink != null) {
                    dataSink.onUpdate(params);
                }
            }

            @Override
            public void setChannel(byte channel, byte txPower) {}

            @Override
            public void setEnabled(boolean enable) {}

            @Override
            public void setLevel(int paramValue) {
                    // The value reaches the transducer setting only when the provider is a
                    // ProbeSession and its TRANSDUCER property is an ObservableNode; otherwise it
                    // is dropped. setMode takes the same path but calls setLevelSilently.
                    if (dataSink instanceof ProbeSession) {
                        DeviceBase cs = ((ProbeSession) dataSink).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                        if (cs instanceof ObservableStates.ObservableNode) {
                            ((ObservableStates.ObservableNode) cs).setValue(paramValue);
                        }
                    }
            }

            @Override
            public void setMode(int paramValue) {
                if (dataSink instanceof ProbeSession) {
                    DeviceBase cs = ((ProbeSession) dataSink).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                    if (cs instanceof ObservableStates.ObservableNode) {
                        ((ObservableStates.ObservableNode) cs).setLevelSilently(paramValue);
                    }
                }
            }

            @Override
            public int getStatus() {
                // Stays 0 unless the TRANSDUCER property is an ObservableNode, so a caller with no
                // ProbeSession provider also sees 0.
                int paramValue = 0;
                if (dataSink instanceof ProbeSession) {
                    DeviceBase cs = ((ProbeSession) dataSink).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                    if (cs instanceof ObservableStates.ObservableNode) {
                        paramValue = ((ObservableStates.ObservableNode) cs).getValue5();
                    }
                }
                return paramValue;
            }

            @Override
            public boolean isReady() {
                // False unless the provider is a ProbeSession whose LIVE property is a
                // FlagSetting; then isEnabled3() decides.
                boolean ready = false;

                if (dataSink instanceof ProbeSession) {
                    DeviceBase cs = ((ProbeSession) dataSink).getProperty(DeviceBase.SystemItem.LIVE.toString());
                    if (cs instanceof ObservableStates.FlagSetting) {
                        ready = ((ObservableStates.FlagSetting) cs).isEnabled3();
                    }
                }

                return ready;
            }

            @Override
            public boolean isBusy() {
                // Returns getValue2() of the BUILD_IN_PA property when it is a BuildInPaProperty,
                // and false in every other case.
                boolean ready = false;

                if (dataSink instanceof ProbeSession) {
                    DeviceBase cs = ((ProbeSession) dataSink).getProperty(DeviceBase.SystemItem.BUILD_IN_PA.toString());
                    if (cs instanceof Properties.BuildInPaProperty) {
                        ready = ((Properties.BuildInPaProperty) cs).getValue2();
                    }
                }

                return ready;
            }

            @Override
            public void onEvent(byte action, String type, String json) {}

        });
    }

    @Override
    public void startHeartbeat() {

        connection.applyLevel();
    }

    public class SessionListener implements Scheduler.SchedulerCallback {
        @Override
        public void onOpen() {}

        @Override
        public void onStop() {
            // A scheduler stop goes through the same guarded stop(), so it closes and reports only
            // if the session is not already stopped.
            ProbeSession3.this.stop();
        }
    }
}

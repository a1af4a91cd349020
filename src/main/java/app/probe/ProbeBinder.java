/*
 * Connects a UsbRadioDriver to the current data sink by installing a DeviceLink whose callbacks
 * turn device events into changes on the session's settings. Most callbacks do nothing unless the
 * sink is a ProbeSession holding the expected property type. Transducer callbacks write bytes,
 * flags and levels into the TRANSDUCER property and then commit the session, the LIVE and
 * BUILD_IN_PA properties answer readiness and busy queries, and parameter updates go to the sink's
 * onUpdate.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes link callbacks to whatever dataSink is current when each callback runs.
 */
public class ProbeBinder extends InputSource {

    public String ssid = "";
    public String password = "";

    @Override
    public void attachConnection(PrinterModel model) {
        // The cast throws ClassCastException for any PrinterModel that is not a UsbRadioDriver;
        // model stays captured by the link for sendPayload.
        connection = (UsbRadioDriver) model;
        connection.setLink(new DeviceLink() {
            // These fields hold the code and strings of the previous onEvent call and are
            // overwritten on every event.
            public byte lastCode=-1; public String lastFirst=""; public String lastSecond="";
            @Override public void onEvent(byte code, String first, String second) {
                if (lastCode==code && lastFirst.equals(first)) { if (lastSecond.equals(second)) { } }
                lastCode=code; lastFirst=first; lastSecond=second;
                // Each callback reads dataSink into a local once, so a change during the call
                // cannot turn a checked value into a different one.
                var sid = dataSink;
                if (sid instanceof ProbeSession) {
                    ProbeSession s = (ProbeSession) sid;
                    DeviceBase exciteRaw = s.getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                    if (exciteRaw instanceof BitTransducer) {
                        BitTransducer excite = (BitTransducer) exciteRaw;
                        // Exactly one empty string picks the level: an empty first gives 0, an
                        // empty second gives 1, and both or neither empty leave the level alone.
                        // Flags 0 and 1 then record which strings were empty, so enabledChannels
                        // needs at least two entries.
                        boolean f1=first.isEmpty(); boolean f2=second.isEmpty();
                        if (f1 && !f2) excite.setValue(0);
                        else if (!f1 && f2) excite.setValue(1);
                        excite.setFlag(0, f1);
                        excite.setFlag(1, f2);
                    }
                    // Commit runs for any ProbeSession, even when there is no BitTransducer.
                    s.commit();
                }
            }
                 @Override public void start() {
                        // Only a ProbeSession is committed on start; other sinks are ignored.
                        var sid = dataSink;
                        if (sid instanceof ProbeSession) {
                            ((ProbeSession) sid).commit();
                        }
               }
               @Override public byte[] readData() {
                        var sid = dataSink;
                        // Returns the sink's getBytes result, or null when there is no sink.
                        if (sid != null) {
                            return sid.getBytes("");
                        }
                        return null;
               }
               @Override public void writeData(byte[] payload) {
                        var sid = dataSink;
                        // Only a TransducerProbe sink takes the payload; any other sink drops it.
                        if (sid instanceof TransducerProbe) {
                            ((TransducerProbe) sid).applyData(payload);
                        }
               }
               @Override public boolean isReady() {
                        var sid = dataSink;
                        if (sid instanceof ProbeSession) {
                            DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.LIVE.toString());
                            if (raw instanceof ObservableStates.FlagSetting) {
                                boolean enabled = ((ObservableStates.FlagSetting) raw).isEnabled();
                                return enabled;
                            }
                        }
                        return false;
               }
               @Override public void setLevel(int level) {
                        var sid = dataSink;
                        if (sid instanceof ProbeSession) {
                            DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                            if (raw instanceof ObservableStates.ObservableNode) {
                                ObservableStates.ObservableNode ob =
                                        (ObservableStates.ObservableNode) raw;
                                // A level of -1 goes through setValue, which can notify the
                                // layout; any other current level is replaced through
                                // setLevelSilently. Example: level 2 arriving while getLevel is 0
                                // calls setLevelSilently(2).
                                if (ob.getLevel() == -1) {
                                    ob.setValue(level);
                                } else {
                                    ob.setLevelSilently(level);
                                }
                            }
                        }
               }
               @Override public void setParams(Map<String, Object> params) {
                        // A null map is ignored before the sink is even read.
                        if (params != null) {
                            var sid = dataSink;
                            if (sid != null) {
                                sid.onUpdate(params);
                            }
                        }
               }
               @Override public void setMode(int mode) {
                        var sid = dataSink;
                        if (sid instanceof ProbeSession) {
                            DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                            if (raw instanceof ObservableStates.ObservableNode) {
                                ObservableStates.ObservableNode ob =
                                        (ObservableStates.ObservableNode) raw;
                                // Unlike setLevel, the mode always goes through setLevelSilently,
                                // whatever the current level is.
                                ob.setLevelSilently(mode);
                            }
                        }
               }
               @Override public void stop() { ProbeBinder.this.stop(); }
               // The listener is read once into a local so the null check and the call see the
               // same object.
               @Override public void reset() { var cb = stateListener; if (cb != null) cb.onConnected(); }
               @Override public boolean isBusy() {
                   var sid = dataSink;
                   if ((sid)  instanceof ProbeSession) {
                       // Busy state is the BUILD_IN_PA property's getValue2; it is false for any
                       // other sink or property type.
                       DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.BUILD_IN_PA.toString());
                       if (raw instanceof Properties.BuildInPaProperty) {
                           Properties.BuildInPaProperty pr = (Properties.BuildInPaProperty) raw;
                           return pr.getValue2();
                       }
                   }
                   return false;
               }
            @Override public void setChannel(byte b0, byte b1) {
                var sid = dataSink;
                if (sid instanceof ProbeSession) {
                    ProbeSession ss = (ProbeSession) sid;
                    DeviceBase exciteRaw = ss.getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                    if (exciteRaw instanceof BitTransducer) {
                        BitTransducer excite = (BitTransducer) exciteRaw;
                        // Both bytes are stored before the level check, so the next readBits sees
                        // them.
                        excite.setByte(0, b0); excite.setByte(1, b1);
                        // The level moves only when exactly one byte is zero and the level
                        // differs. Example: b0 = 0, b1 = 5 at level 0 calls setValue(1); b0 = 3,
                        // b1 = 4 changes nothing.
                        if (b0==0 && b1!=0 && excite.getLevel()!=1) excite.setValue(1);
                        if (b0!=0 && b1==0 && excite.getLevel()!=0) excite.setValue(0);
                    }
                    // The session is committed even when the TRANSDUCER property is not a
                    // BitTransducer.
                    ss.commit();
                }
            }
               @Override public int getStatus() {
                   var sid = dataSink;
                   if ((sid)  instanceof ProbeSession) {
                       DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.TRANSDUCER.toString());
                       if (raw instanceof ObservableStates.ObservableNode) {
                           ObservableStates.ObservableNode ob = (ObservableStates.ObservableNode) raw;
                           // Returns the raw level, which can be -1; 0 is returned for any sink or
                           // property without a level.
                           int level = ob.getLevel();
                           return level;
                       }
                   }
                   return 0;
               }
            @Override public void sendCommand(byte[] packet) {
                var sid = dataSink;
                if (sid instanceof TransducerProbe) {
                    ((TransducerProbe) sid).applyPayload(packet);
                }
            }
            @Override public void sendPayload(byte[] packet) {
                // forwards the socket state once, then clears the pending marker
                var sid = dataSink;
                // With no sink, pendingState stays set, so a later call made while a sink exists
                // still forwards the packet.
                if (model.pendingState != null && sid != null) {
                    Map<String, Object> params = new HashMap<>();
                    // The packet array itself is placed in the map under the key socket_state.
                    params.put("socket_state", packet);
                    sid.onUpdate(params);
                    model.pendingState = null;
                }
            }
               @Override public void setEnabled(boolean enabled) {
                   var sid = dataSink;
                   if ((sid)  instanceof ProbeSession) {
                       DeviceBase raw = ((ProbeSession) sid).getProperty(DeviceBase.SystemItem.LIVE.toString());
                       if (raw instanceof ObservableStates.FlagSetting) {
                           ObservableStates.FlagSetting setting = (ObservableStates.FlagSetting) raw;
                           // The flag changes only when the setting has a next node; otherwise the
                           // call has no effect.
                           if (setting.getNext() != null) {
                               setting.setEnabled(enabled);
                           }
                       }
                   }
               }
        });
    }
}

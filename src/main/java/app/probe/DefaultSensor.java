/*
 * Supplies a do-nothing Source.DataProvider: every query returns null, 0, false or an empty
 * string, onUpdate ignores its map, and the setters only store the state, listener and timeout
 * they are given. SensorListener declares the callbacks a sensor may deliver.
 */
package app.probe;

import java.util.List;
import java.util.Map;

public class DefaultSensor
        implements Source.DataProvider {
    /**
     * The braces make EMPTY an instance of an anonymous subclass shared by every user, so a setter
     * called on it changes the fields that all users of EMPTY see.
     */
    public static final DefaultSensor EMPTY = new DefaultSensor() {};
    public ModuleKey state;
    public SensorListener listener;
    public int timeout;

    public ModuleKey getState() {
        return this.state;
    }

    public DeviceBase getProperty(String key) {
        return null;
    }

    public void setState(ModuleKey moduleKey) {
        this.state = moduleKey;
    }

    @Override
    public byte[] getBytes(String key) {
        return null;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getCount() {
        return 0;
    }

    public void setListener(SensorListener sensorListener) {
        this.listener = sensorListener;
    }

    public boolean isReady() {
        return false;
    }

    public DeviceBase getPropertyAt(String key, int index) {
        return null;
    }

    public String getName() {
        return "";
    }

    @Override
    public void onUpdate(Map<String, Object> map) {
    }

    public static interface SensorListener {
        public void onValues(Map<String, Object> values);

        public void onNames(List<String> names);

        public void onReady(boolean ready);
    }

}

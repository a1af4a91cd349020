/*
 * Declares what a device link offers: starting, stopping and resetting it, ready, busy and status
 * queries, reading and writing byte data, sending commands and payloads, event delivery, and
 * setters for level, mode, channel values, parameters and enabled state.
 */
package app.probe;

import java.util.Map;

/**
 * Protocol-level device-link interface.
 */
public interface DeviceLink
{

    void onEvent(byte eventType, String deviceId, String status);

    void start();

    byte[] readData();

    void writeData(byte[] data);

    boolean isReady();

    void setLevel(int level);

    void setParams(Map<String, Object> parameters);

    void setMode(int mode);

    void stop();

    void reset();

    boolean isBusy();

    void setChannel(byte channelId, byte value);

    int getStatus();

    void sendCommand(byte[] data);

    void sendPayload(byte[] data);

    void setEnabled(boolean status);

}

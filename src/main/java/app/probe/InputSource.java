package app.probe;

/**
 * The USB transport of a device: ProbeSession3 over the device's PrinterModel, its table, or the
 * USB source it is given as its input (UsbDataConnection), which then takes every call.
 */
public class InputSource extends ProbeSession3 {
    public Source input;

    public void setTable(PrinterModel table) {
        attachConnection(table);
    }

    public void setInput(Source input) {
        this.input = input;
    }

    @Override
    public void setCallback(Callback callback) {
        if (input != null) input.setCallback(callback);
        else super.setCallback(callback);
    }

    @Override
    public void setDataProvider(DataProvider provider) {
        if (input != null) input.setDataProvider(provider);
        else super.setDataProvider(provider);
    }

    @Override
    public void connect(int timeoutMs) {
        if (input != null) input.connect(timeoutMs);
        else super.connect(timeoutMs);
    }

    @Override
    public void disconnect() {
        if (input != null) input.disconnect();
        else super.disconnect();
    }

    @Override
    public boolean isConnected() {
        return input != null ? input.isConnected() : super.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return input != null ? input.isConnecting() : super.isConnecting();
    }

    @Override
    public void startHeartbeat() {
        if (input != null) input.startHeartbeat();
        else super.startHeartbeat();
    }

    @Override
    public void stopHeartbeat() {
        if (input != null) input.stopHeartbeat();
        else super.stopHeartbeat();
    }

    @Override
    public void setBlockCount(int blockCount) {
        if (input != null) input.setBlockCount(blockCount);
    }

    /**
     * As ProbeSession3's stop, only the first call stops the input: the scheduler's onStop, the
     * manager's onDisconnected and the input's own news of its end each stop the session.
     */
    @Override
    public void stop() {
        if (input == null) {
            super.stop();
        } else if (!stopped) {
            stopped = true;
            input.stop();
        }
    }
}

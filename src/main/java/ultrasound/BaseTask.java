package ultrasound;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.dsc.Message2;

/**
 * Receives DeviceHub's broadcasts on the main thread and turns them into callbacks: a new probe,
 * the link up or down, the probe running or frozen, a frame, and a probe update.
 */
public class BaseTask extends Handler {

    public BaseTask() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DeviceHub.MSG_DEVICE_CHANGED:
                onDeviceChanged((ProbeSettings) msg.obj);
                break;
            case DeviceHub.MSG_SCAN_REQUEST:
                onConnectionChanged(msg.arg1 == 1);
                break;
            case DeviceHub.MSG_FLAG_UPDATE:
                onScanStateChanged(msg.arg1 == 1);
                break;
            case DeviceHub.MSG_DATA_RESULT:
                onDataReceived((Message2) msg.obj);
                break;
            case DeviceHub.MSG_CODE_UPDATE:
                onProbeUpdated();
                break;
            default:
                break;
        }
    }

    public void onDeviceChanged(ProbeSettings probe) {
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onScanStateChanged(boolean running) {
    }

    public void onDataReceived(Message2 message) {
    }

    public void onProbeUpdated() {
    }
}

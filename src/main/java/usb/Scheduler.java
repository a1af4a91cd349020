package usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's USB scheduler. It keeps the probe ids the app looks for (a Task per probe: USB vendor
 * id in type, product id in code) and answers, through UsbManager, which attached device is one of
 * them, opens it, and tells its listeners when a probe opens, is ready, goes idle or stops.
 */
public class Scheduler {
    public static final String ACTION_USB_PERMISSION = "com.calnozo.wirelessusg4.USB_PERMISSION";

    public static Scheduler instance = null;
    public Context context;
    public UsbManager usbManager;
    public final List<Task> tasks = new ArrayList<>();
    public final List<SchedulerCallback> callbacks = new ArrayList<>();
    public UsbDevice current;
    public Handle handle;

    public static class Task {
        public int type;
        public int code;
    }

    public static class Attachment {
        public String name;
        public UsbDevice device;
    }

    public static class Handle {
        public UsbDeviceConnection connection;
        public UsbDevice device;
    }

    public interface SchedulerCallback {
        default void onOpen() {}
        default void onReady() {}
        default void onIdle() {}
        default void onStop() {}
    }

    /**
     * The first call with a context creates the scheduler; later calls may pass null.
     */
    public static synchronized Scheduler getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new Scheduler(context);
        }
        return instance;
    }

    public Scheduler(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void addTask(Task task) {
        tasks.add(task);
    }

    public synchronized void register(SchedulerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregister(SchedulerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The task of the first attached device whose ids match one, or null when no probe is attached.
     */
    public synchronized Task getCurrent() {
        current = null;
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (Task task : tasks) {
                if (task.type == device.getVendorId() && task.code == device.getProductId()) {
                    current = device;
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * The attached probe's device, found and read under one lock, or null when none is attached.
     */
    public synchronized UsbDevice attachedDevice() {
        return getCurrent() != null ? current : null;
    }

    /**
     * The attached probe, named by its device name, or null; a probe that goes away makes the
     * listeners idle.
     */
    public Attachment poll() {
        UsbDevice before;
        UsbDevice device;
        synchronized (this) {
            before = current;
            device = getCurrent() != null ? current : null;
        }
        if (device == null) {
            if (before != null) {
                for (SchedulerCallback callback : listeners()) {
                    callback.onIdle();
                }
            }
            return null;
        }
        Attachment attachment = new Attachment();
        attachment.name = device.getDeviceName();
        attachment.device = device;
        return attachment;
    }

    /**
     * Opens the attached probe. Without permission it asks for it and returns null; the next call
     * opens it.
     */
    public Handle acquire() {
        UsbDevice device = attachedDevice();
        if (device == null) {
            return null;
        }
        if (!usbManager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return null;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return null;
        }
        for (SchedulerCallback callback : listeners()) {
            callback.onOpen();
        }
        Handle opened = new Handle();
        opened.connection = connection;
        opened.device = device;
        Handle previous;
        synchronized (this) {
            previous = handle;
            handle = opened;
        }
        if (previous != null) {
            previous.connection.close();
        }
        for (SchedulerCallback callback : listeners()) {
            callback.onReady();
        }
        return opened;
    }

    /**
     * Closes the opened probe and tells the listeners.
     */
    public void stop() {
        Handle opened;
        synchronized (this) {
            opened = handle;
            handle = null;
        }
        if (opened != null) {
            opened.connection.close();
        }
        for (SchedulerCallback callback : listeners()) {
            callback.onStop();
        }
    }

    /**
     * The model name of the attached probe (its USB product name), or null when none is attached.
     */
    public static String currentSsid() {
        Scheduler scheduler = getInstance(null);
        UsbDevice device = scheduler == null ? null : scheduler.attachedDevice();
        if (device == null) {
            return null;
        }
        return device.getProductName();
    }

    /**
     * The serial number of the attached probe, "" when none is attached or it has none.
     */
    public static String getSerial() {
        Scheduler scheduler = getInstance(null);
        UsbDevice device = scheduler == null ? null : scheduler.attachedDevice();
        if (device == null || device.getSerialNumber() == null) {
            return "";
        }
        return device.getSerialNumber();
    }

    public synchronized List<SchedulerCallback> listeners() {
        return new ArrayList<>(callbacks);
    }
}

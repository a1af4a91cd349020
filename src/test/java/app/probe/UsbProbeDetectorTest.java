package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import usb.Scheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsbProbeDetectorTest {

    @Test
    public void attachedProbeOfTheVendorIsNamedByItsProductId() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x04B4, 0xBC0C, 0xFF, 0, 0,
                "maker", "US-1C", "1.0", new UsbConfiguration[0], "USBUS1C0042",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "USBUS1C0042";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Scheduler.instance = null;
        Scheduler.Task task = new Scheduler.Task();
        task.type = 0x04B4;
        task.code = 0xBC0C;
        Scheduler.getInstance(app).addTask(task);

        // A model the device list leaves out is not reported.
        assertSame(DeviceDescriptor.NONE,
                new UsbProbeDetector().createChannel(Arrays.asList("UL-1C"), DeviceDescriptor.NONE, false, false));

        DeviceDescriptor found = new UsbProbeDetector().createChannel(Arrays.asList("UL-1C", "US-1C"), DeviceDescriptor.NONE, false, false);
        assertEquals("US-1C US1C0042", found.getModel());
        assertEquals("US-1C", found.prefix);
    }
}

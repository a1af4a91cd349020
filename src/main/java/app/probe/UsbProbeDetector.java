/*
 * Turns a polled USB attachment into a device descriptor when its model name is one the caller
 * accepts. describeDevice builds a label from a model code and a serial suffix. createChannel
 * remembers the last accepted device name so the same attachment is not reported twice.
 */
package app.probe;

import android.hardware.usb.UsbDevice;

import java.util.List;

import usb.Scheduler;

public class UsbProbeDetector implements DataChannel {

    public String lastDeviceKey = "";

    public final String describeDevice(UsbDevice device) {
        int vendor = device.getVendorId();
        int product = device.getProductId();
        String prefix = Scheduler.currentSsid();
        String serial = Scheduler.getSerial();
        // The suffix is the serial from its fourth character on, so "ABC12345" gives "12345".
        // Serials of three characters or fewer use the fixed fallback.
        String suffix = (!serial.isEmpty() && serial.length() > 3) ? serial.substring(3) : "BGCA001";
        String fallback = prefix + " " + suffix;

        if (vendor == 0x04b4 && product == 0xbc01) return "UL-1C "+suffix;
        if (vendor == 0x04b4 && product == 0xbc0c) return "US-1C "+suffix;
        if (vendor == 0x04b4 && product == 0xbc1c) return "UX-1C "+suffix;
        if (vendor == 0x04b4 && product == 0xbc08) return "UW-1C "+suffix;
        return fallback;
    }

    @Override
    public DeviceDescriptor createChannel(List<String> deviceNameList, DeviceDescriptor existing, boolean detectIfNew, boolean allowRescan) {
        DeviceDescriptor result = DeviceDescriptor.NONE;

        // With allowRescan set, nothing is detected and NONE is returned.
        if (!allowRescan) {
            Scheduler usbService = Scheduler.getInstance(null);
            Scheduler.Attachment usbDevice = usbService.poll();

            // lastDeviceKey changes only when a device is accepted, so a device rejected by the
            // name list is described again on every poll.
            if (usbDevice != null && !lastDeviceKey.equals(usbDevice.name)) {
                String label = describeDevice(usbDevice.device);
                String category = DeviceDescriptor.OperationMode.USB.toString();
                // label always holds the space added in describeDevice, so indexOf never returns
                // -1. name is the text before the first space, for example "UL-1C".
                String name = label.substring(0, label.indexOf(" "));

                if (deviceNameList.contains(name)) {
                    result = DeviceDescriptor.create(label, category, DeviceDescriptor.Transport.USB.toString(), name);
                    lastDeviceKey = usbDevice.name;
                }
            }
        }
        return result;
    }

    @Override
    public void close() {

    }
}

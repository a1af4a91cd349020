/*
 * Maps a DeviceDescriptor's model string to a concrete ProbeBase subclass through one of two
 * prefix tables, then copies the descriptor's address onto the result. getInstance hands out one
 * lazily created factory kept in the public static instance field. createDevice and
 * createAltDevice each test their own list of model prefixes in order and construct the first
 * match, passing the full model string on so the device class can parse the rest itself. A model
 * that matches no prefix yields ProbeBase.UNKNOWN. The two tables share many prefixes but often
 * map them to different classes, so the method a caller picks decides the device type.
 */
package app.probe;

public class PrinterFactory
{

    /**
     * Shared factory that getInstance fills on first use; because the field is public, code can
     * also assign it directly, and getInstance then returns whatever it holds.
     */
    public static PrinterFactory instance;

    public static PrinterFactory getInstance()
    {
        // Creation happens only while the field is null, so later calls return the same object.
        if (instance == null) {
            instance = new PrinterFactory();
        }
        return instance;
    }

    /**
     * Picks the class from the start of info.getModel(), so the model must not be null. Every
     * prefix ends in a space, so "UX-8H " does not match "UX-8HS 1" and "SX-6C " does not match
     * "SX-6CT 1". Because of this, the order of the branches never decides the result. Without the
     * trailing space, a shorter name would catch the longer models that follow it.
     * SX-6C, SX-6L, SX-2CH and UL-1H have no device class of their own and build their series'
     * nearest (SX-6CT's, SX-1CH's, UL-1HS's); WB-2 builds the multi-transducer WifiProbeDevice, as
     * the 64CH160V3F models of the USB table do.
     */
    public ProbeBase createDevice(DeviceDescriptor info)
    {
        // Stays UNKNOWN when no prefix below matches, and that value is what the method returns in
        // that case.
        ProbeBase p = ProbeBase.UNKNOWN;

        if (info.getModel().startsWith("AS200 ")) {
            p = new AspDevice(info.getModel());
        } else if (info.getModel().startsWith("EX-32 ")) {
            p = new Ex32Probe(info.getModel());
        } else if (info.getModel().startsWith("SX-1CTS ")) {
            p = new WifiProbeDevice5(info.getModel());
        } else if (info.getModel().startsWith("SL-6C ")) {
            p = new WifiDevice(info.getModel());
        } else if (info.getModel().startsWith("SS-6C ")) {
            p = new Ss6cDevice(info.getModel());
        } else if (info.getModel().startsWith("SL-7C ")) {
            p = new WhpProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-6C ")) {
            p = new WifiProbeTest(info.getModel());
        } else if (info.getModel().startsWith("SH-1C ")) {
            p = new Sh1cDevice(info.getModel());
        } else if (info.getModel().startsWith("SS-6H ")) {
            p = new SsWifiDevice(info.getModel());
        } else if (info.getModel().startsWith("SH-2C ")) {
            p = new ShWifiDevice(info.getModel());
        } else if (info.getModel().startsWith("SX-6CT ")) {
            p = new WifiProbeTest(info.getModel());
        } else if (info.getModel().startsWith("WB-2 ")) {
            p = new WifiProbeDevice(info.getModel());
        } else if (info.getModel().startsWith("SS-6CT ")) {
            p = new SsWifiModule(info.getModel());
        } else if (info.getModel().startsWith("SL-6P ")) {
            p = new ProbeDevice(info.getModel());
        } else if (info.getModel().startsWith("SL-5P ")) {
            p = new Sl5pWifiProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6H ")) {
            p = new Sl6hDevice2(info.getModel());
        } else if (info.getModel().startsWith("SL-7H ")) {
            p = new Sl7hDevice(info.getModel());
        } else if (info.getModel().startsWith("DW-C1S ")) {
            p = new DwpDevice(info.getModel());
        } else if (info.getModel().startsWith("DW-L1S ")) {
            p = new DwL1sDevice(info.getModel());
        } else if (info.getModel().startsWith("DW-L2S ")) {
            p = new DwlModule(info.getModel());
        } else if (info.getModel().startsWith("SL-5HS ")) {
            p = new SlModule(info.getModel());
        } else if (info.getModel().startsWith("E8200 ")) {
            p = new WifiProbeNetwork(info.getModel());
        } else if (info.getModel().startsWith("E8500 ")) {
            p = new WifiProbeSetup(info.getModel());
        } else if (info.getModel().startsWith("XR-1C ")) {
            p = new SensorDevice(info.getModel());
        } else if (info.getModel().startsWith("XR-2C ")) {
            p = new ProbeDevice5(info.getModel());
        } else if (info.getModel().startsWith("SH-2P ")) {
            p = new WifiProbe2(info.getModel());
        } else if (info.getModel().startsWith("UL-1H ")) {
            p = new WifiProbe3(info.getModel());
        } else if (info.getModel().startsWith("UL-1HS ")) {
            p = new WifiProbe3(info.getModel());
        } else if (info.getModel().startsWith("SC-1C ")) {
            p = new WifiProbeDevice3(info.getModel());
        } else if (info.getModel().startsWith("UX-8H ")) {
            p = new WifiProbeDevice2(info.getModel());
        } else if (info.getModel().startsWith("XR-8C ")) {
            p = new WifiProbeDevice6(info.getModel());
        } else if (info.getModel().startsWith("SH-3C ")) {
            p = new WhpDevice3(info.getModel());
        } else if (info.getModel().startsWith("SH-4C ")) {
            p = new Sh4cDevice(info.getModel());
        } else if (info.getModel().startsWith("SL-3H ")) {
            p = new Sl3hDevice(info.getModel());
        } else if (info.getModel().startsWith("UX-8HS ")) {
            p = new ProbeDevice3(info.getModel());
        } else if (info.getModel().startsWith("UX-8L ")) {
            p = new UltrasoundProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2H ")) {
            p = new WifiProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2L ")) {
            p = new WifiProbeSession(info.getModel());
        } else if (info.getModel().startsWith("SH-2S ")) {
            p = new WifiModemDevice(info.getModel());
        } else if (info.getModel().startsWith("UX-2CS ")) {
            p = new ProbeDevice2(info.getModel());
        } else if (info.getModel().startsWith("SX-1CH ")) {
            p = new WifiProbeDevice4(info.getModel());
        } else if (info.getModel().startsWith("SX-2CH ")) {
            p = new WifiProbeDevice4(info.getModel());
        } else if (info.getModel().startsWith("SH-2R ")) {
            p = new WhpModelDevice(info.getModel());
        } else if (info.getModel().startsWith("SX-6L ")) {
            p = new WifiProbeTest(info.getModel());
        } else if (info.getModel().startsWith("RC-90 ")) {
            p = new Rc90Device(info.getModel());
        } else if (info.getModel().startsWith("SH-2CS ")) {
            p = new WifiModule(info.getModel());
        }
        // The descriptor's address replaces the device's own only when it is non-null and
        // non-empty; with null or "" the address set by the device constructor is kept.
        if (info.getAddress() != null && info.getAddress().length() > 0) {
            p.address = info.getAddress();
        }
        return p;
    }

    /**
     * Second prefix table with the same trailing-space rule and the same null-model precondition
     * as createDevice. Many models appear in both tables with different classes, for example
     * "SL-7C x" builds WhpProbe in createDevice but Sl7cPrinter here, and "SL-6H x" builds
     * Sl6hDevice2 there but Sl6hDevice here. UL-1E, UW-1C, US-1C and the two 64CH160V3F prefixes
     * appear only in this table.
     */
    public ProbeBase createAltDevice(DeviceDescriptor info) {
        ProbeBase p = ProbeBase.UNKNOWN;

        // The model must not be null, since startsWith is called on it directly.
        if (info.getModel().startsWith("UL-1E ")) {
            p = new UsbUl1eDevice(info.getModel());
        } else if (info.getModel().startsWith("UW-1C ")) {
            p = new Uw1cDevice(info.getModel());
        } else if (info.getModel().startsWith("SL-7C ")) {
            p = new Sl7cPrinter(info.getModel());
        } else if (info.getModel().startsWith("SS-6H ")) {
            p = new WapModelDevice(info.getModel());
        } else if (info.getModel().startsWith("SH-1C ")) {
            p = new ShUsbModule(info.getModel());
        } else if (info.getModel().startsWith("SH-2C ")) {
            p = new Sh2cPrinter(info.getModel());
        } else if (info.getModel().startsWith("SL-6H ")) {
            p = new Sl6hDevice(info.getModel());
        } else if (info.getModel().startsWith("SL-7H ")) {
            p = new Sl7hDevice(info.getModel());
        } else if (info.getModel().startsWith("US-1C ")) {
            p = new UsbDevice2(info.getModel());
        } else if (info.getModel().startsWith("SL-6C ")) {
            p = new SlUsbDevice(info.getModel());
        } else if (info.getModel().startsWith("64CH160V3F800 ")) {
            // Both 64CH160V3F prefixes construct the same class; the full model string passed in
            // is the only thing that tells them apart.
            p = new WifiProbeDevice(info.getModel());
        } else if (info.getModel().startsWith("64CH160V3F001 ")) {
            p = new WifiProbeDevice(info.getModel());
        } else if (info.getModel().startsWith("DW-C1S ")) {
            p = new DwpDevice(info.getModel());
        } else if (info.getModel().startsWith("DW-L1S ")) {
            p = new DwL1sDevice2(info.getModel());
        } else if (info.getModel().startsWith("UL-1HS ")) {
            // "UL-1HS " has its own class here, while createDevice builds WifiProbe3 for it.
            p = new Ul1hsUsbProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8H ")) {
            p = new ProbeDevice4(info.getModel());
        } else if (info.getModel().startsWith("UX-8HS ")) {
            p = new UxDevice(info.getModel());
        } else if (info.getModel().startsWith("SH-2S ")) {
            p = new WhpDevice2(info.getModel());
        } else if (info.getModel().startsWith("SH-3C ")) {
            p = new Sh3cDevice(info.getModel());
        } else if (info.getModel().startsWith("UX-2CS ")) {
            p = new ProbeSession2(info.getModel());
        } else if (info.getModel().startsWith("SH-2CS ")) {
            p = new WifiModule(info.getModel());
        }
        // Same address rule as in createDevice: only a non-null, non-empty address overrides the
        // constructor's value.
        if (info.getAddress() != null && info.getAddress().length() > 0) {
            p.address = info.getAddress();
        }
        return p;
    }
}

package app.probe;

/**
 * Builds a probe object from the model string in a Status. createDevice and createAltDevice use
 * separate prefix tables.
 */
public class PrinterFactory
{

    public static PrinterFactory instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards. The field is
     * public, so code that assigns it changes what later calls return.
     */
    public static PrinterFactory getInstance()
    {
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
     */
    public ProbeBase createDevice(Status info)
    {
        // Returned as is when no prefix matches.
        ProbeBase p = ProbeBase.UNKNOWN;

        if (info.getModel().startsWith("AS200 ")) {
            p = new As200Probe(info.getModel());
        } else if (info.getModel().startsWith("EX-32 ")) {
            p = new Ex32Probe(info.getModel());
        } else if (info.getModel().startsWith("SX-1CTS ")) {
            p = new Sx1ctsProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6C ")) {
            p = new Sl6cProbe(info.getModel());
        } else if (info.getModel().startsWith("SS-6C ")) {
            p = new Ss6cProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-7C ")) {
            p = new Sl7cProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-6C ")) {
            p = new Sx6cProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-1C ")) {
            p = new Sh1cProbe(info.getModel());
        } else if (info.getModel().startsWith("SS-6H ")) {
            p = new Ss6hProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2C ")) {
            p = new Sh2cProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-6CT ")) {
            p = new Sx6ctProbe(info.getModel());
        } else if (info.getModel().startsWith("WB-2 ")) {
            p = new Wb2Probe(info.getModel());
        } else if (info.getModel().startsWith("SS-6CT ")) {
            p = new Ss6ctProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6P ")) {
            p = new Sl6pProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-5P ")) {
            p = new Sl5pProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6H ")) {
            // SL-6H models go to Sl6hDevice2. It reads the character after the space as its
            // variant and needs at least two characters after that space.
            p = new Sl6hDevice2(info.getModel());
        } else if (info.getModel().startsWith("SL-7H ")) {
            p = new Sl7hProbe(info.getModel());
        } else if (info.getModel().startsWith("DW-C1S ")) {
            p = new DwC1sProbe(info.getModel());
        } else if (info.getModel().startsWith("DW-L1S ")) {
            p = new DwL1sProbe(info.getModel());
        } else if (info.getModel().startsWith("DW-L2S ")) {
            p = new DwL2sProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-5HS ")) {
            p = new Sl5hsProbe(info.getModel());
        } else if (info.getModel().startsWith("E8200 ")) {
            p = new E8200Probe(info.getModel());
        } else if (info.getModel().startsWith("E8500 ")) {
            p = new E8500Probe(info.getModel());
        } else if (info.getModel().startsWith("XR-1C ")) {
            p = new Xr1cProbe(info.getModel());
        } else if (info.getModel().startsWith("XR-2C ")) {
            p = new Xr2cProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2P ")) {
            p = new Sh2pProbe(info.getModel());
        } else if (info.getModel().startsWith("UL-1H ")) {
            p = new Ul1hProbe(info.getModel());
        } else if (info.getModel().startsWith("UL-1HS ")) {
            p = new Ul1hsProbe(info.getModel());
        } else if (info.getModel().startsWith("SC-1C ")) {
            p = new Sc1cProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8H ")) {
            p = new Ux8hProbe(info.getModel());
        } else if (info.getModel().startsWith("XR-8C ")) {
            p = new Xr8cProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-3C ")) {
            p = new Sh3cProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-4C ")) {
            p = new Sh4cProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-3H ")) {
            p = new Sl3hProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8HS ")) {
            p = new Ux8hsProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8L ")) {
            p = new Ux8lProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2H ")) {
            p = new Ux2hProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2L ")) {
            p = new Ux2lProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2S ")) {
            p = new Sh2sProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2CS ")) {
            p = new Ux2csProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-1CH ")) {
            p = new Sx1chProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-2CH ")) {
            p = new Sx2chProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2R ")) {
            p = new Sh2rProbe(info.getModel());
        } else if (info.getModel().startsWith("SX-6L ")) {
            p = new Sx6lProbe(info.getModel());
        } else if (info.getModel().startsWith("RC-90 ")) {
            p = new Rc90Probe(info.getModel());
        } else if (info.getModel().startsWith("SH-2CS ")) {
            p = new Sh2csProbe(info.getModel());
        }
        // Only a non-empty address replaces the one the chosen object already holds. Null or ""
        // leaves it unchanged.
        if (info.getAddress() != null && info.getAddress().length() > 0) {
            p.address = info.getAddress();
        }
        return p;
    }

    /**
     * Uses the same prefix rule as createDevice, over its own table. Models such as SL-7C or SH-2C
     * appear in both tables and give a different class from each, so the method the caller picks
     * decides the type. UL-1E, UW-1C, US-1C and the two 64CH160V3F prefixes are matched only here.
     */
    public ProbeBase createAltDevice(Status info) {
        ProbeBase p = ProbeBase.UNKNOWN;

        if (info.getModel().startsWith("UL-1E ")) {
            p = new Ul1eAltProbe(info.getModel());
        } else if (info.getModel().startsWith("UW-1C ")) {
            p = new Uw1cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-7C ")) {
            p = new Sl7cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SS-6H ")) {
            p = new Ss6hAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-1C ")) {
            p = new Sh1cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2C ")) {
            p = new Sh2cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6H ")) {
            p = new Sl6hAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-7H ")) {
            p = new Sl7hAltProbe(info.getModel());
        } else if (info.getModel().startsWith("US-1C ")) {
            p = new Us1cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SL-6C ")) {
            p = new Sl6cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("64CH160V3F800 ")) {
            p = new Ch160v3f800AltProbe(info.getModel());
        } else if (info.getModel().startsWith("64CH160V3F001 ")) {
            p = new Ch160v3f001AltProbe(info.getModel());
        } else if (info.getModel().startsWith("DW-C1S ")) {
            p = new DwC1sAltProbe(info.getModel());
        } else if (info.getModel().startsWith("DW-L1S ")) {
            p = new DwL1sAltProbe(info.getModel());
        } else if (info.getModel().startsWith("UL-1HS ")) {
            p = new Ul1hsAltProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8H ")) {
            p = new Ux8hAltProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-8HS ")) {
            p = new Ux8hsAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2S ")) {
            p = new Sh2sAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-3C ")) {
            p = new Sh3cAltProbe(info.getModel());
        } else if (info.getModel().startsWith("UX-2CS ")) {
            p = new Ux2csAltProbe(info.getModel());
        } else if (info.getModel().startsWith("SH-2CS ")) {
            p = new Sh2csAltProbe(info.getModel());
        }
        // Follows the same address rule as createDevice.
        if (info.getAddress() != null && info.getAddress().length() > 0) {
            p.address = info.getAddress();
        }
        return p;
    }
}

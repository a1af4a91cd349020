package ultrasound;

/**
 * PA-3C: the Wi-Fi probe with PW (HPRF, whose PRF index past 3 is continuous wave: MainActivity's
 * HPRF button and USInformationView's "PW(CW)" name it), on the DW-L1's colour descriptor whose
 * session is ColorParams.
 */
public class Pa3cProbe extends Dwl1Probe {
    public Pa3cProbe(String contour) {
        super(contour);
        setPrefix("PAP");
    }
}

package ultrasound;

/**
 * DW-L2: the Wi-Fi linear probe with colour, power and PW, on the descriptor of its family.
 */
public class Dwl2Probe extends Dwl1Probe {
    public Dwl2Probe(String contour) {
        super(contour);
    }
}

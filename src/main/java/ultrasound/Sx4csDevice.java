/*
 * Dual-channel probe whose constructor acts only for names starting with the checked model text
 * and a space. For those it sets the WXP prefix, builds two channel settings with A and B inserted
 * into the name, and selects channel 0. Any other name gets no channels.
 */
package ultrasound;

public class Sx4csDevice extends SwitchableProbe {
    public Sx4csDevice() {}

    public Sx4csDevice(String name) {
        super(name);

        if (name.startsWith("SX-4CS ")) {
            setPrefix("WXP");

            int pos = prefix.indexOf(" ");
            String nameA = name.substring(0, pos) + "A" + name.substring(pos);
            String nameB = name.substring(0, pos) + "B" + name.substring(pos);

            probeA = new SettingsA(nameA);
            probeB = new SettingsB(nameB);

            selectProbe(0);
        }
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }
}

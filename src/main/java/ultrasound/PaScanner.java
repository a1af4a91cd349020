package ultrasound;

/**
 * Session of a switchable probe. Its parts come from the active sub-probe's session and its
 * settings are the switchable probe; a client, when one is set, carries its frames.
 */
public class PaScanner extends BaseDevice {

    public ServerClient client;

    public PaScanner() {
    }

    public void setClient(ServerClient client) {
        this.client = client;
    }
}

/*
 * Receives a message given as type, title and body strings.
 */
package ultrasound;

public interface MessageListener {
    void onMessage(String type, String title, String body);
}

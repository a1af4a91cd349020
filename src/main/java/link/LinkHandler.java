package link;

/**
 * The type of MainActivity's linkHandler field; the app calls nothing on it.
 */
public class LinkHandler {
}

package imaging;

/**
 * The type of MainActivity's imageConfig field; the app calls nothing on it.
 */
public class ImageConfig {
}

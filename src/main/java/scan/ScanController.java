package scan;

/**
 * The type of MainActivity's scanController field; the app calls nothing on it.
 */
public class ScanController {
}

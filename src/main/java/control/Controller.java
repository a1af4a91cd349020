package control;

/**
 * The type of MainActivity's controller field; the app calls nothing on it.
 */
public class Controller {
}

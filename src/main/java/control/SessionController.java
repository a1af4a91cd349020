package control;

/**
 * The type of MainActivity's sessionController field; the app calls nothing on it.
 */
public class SessionController {
}

package app.probe;

/** The receive side of USB devices: their transport hands over whole frames. */
public class BuilderFactory {
    public static SessionConfig create() {
        return new SessionConfig();
    }
}

package app.probe;

/** Told when a setting node changes; the session reports the change on to its listener. */
public interface ChangeListener {
    void onChanged(ResultNode node);
}

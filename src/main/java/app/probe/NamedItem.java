package app.probe;

/** Something a setting list shows by name: a scan preset. */
public abstract class NamedItem {
    public abstract String getName();

    public String getDisplayName() {
        return getName();
    }
}

/*
 * Provides a key whose getters default to empty strings and whose info defaults to null. sameAs
 * compares name, kind and version, so two keys that both keep these defaults match.
 */
package app.probe;

public class ModuleKey {
    public ModuleKey getEmpty() {
        return ProbeBase.EMPTY;
    }

    public boolean sameAs(ModuleKey other){
        if(other == this)
            return true;
        return getName().equals(other.getName())
                && getKind().equals(other.getKind())
                && getVersion().equals(other.getVersion());
    }

    public ModuleLookup getInfo() {
        return null;
    }

    public String getVersion() {
        return "";
    }

    public String getKind() {
        return "";
    }

    public String getLabel() {
        return "";
    }

    public String getName() {
        return "";
    }
}

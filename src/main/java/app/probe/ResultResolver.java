/*
 * Resolves no preset: lookup returns null for every preset name.
 */
package app.probe;

public class ResultResolver {

    public ScanPreset lookup(String presetName) {
        return null;
    }
}

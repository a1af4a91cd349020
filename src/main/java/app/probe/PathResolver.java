/*
 * Joins two byte arrays, returning either input unchanged when the other is null or empty, and
 * exposes a shared INSTANCE whose resolve returns null.
 */
package app.probe;

public class PathResolver {
    public static final PathResolver INSTANCE = new PathResolver();

    public ModeMapper sink;

    public byte[] concat(byte[] prefix, byte[] payload) {
        // When both inputs are null or empty, prefix itself is returned, which may be null.
        if (payload == null || payload.length <= 0) return prefix;
        if (prefix == null || prefix.length <= 0) return payload;
        byte[] out = new byte[prefix.length + payload.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(payload, 0, out, prefix.length, payload.length);
        return out;
    }

    public byte[] resolve(ProbeSession ch, String root) {
        return null;
    }

}

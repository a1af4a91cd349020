package k6;

/** Stands in for the shrunk Kotlin Intrinsics class: the parameter null check. */
public class l0_2 {
    /** Throws NullPointerException naming the parameter when value is null. */
    public static void p(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
        }
    }
}

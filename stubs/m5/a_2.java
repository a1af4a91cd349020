package m5;

/** Stands in for the shrunk Kotlin AnnotationRetention enum. */
public enum a_2 {
    SOURCE,
    BINARY,
    RUNTIME
}

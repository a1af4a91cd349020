package m5;

/** Stands in for the shrunk Kotlin AnnotationTarget enum (the targets named in this code). */
public enum b_2 {
    ANNOTATION_CLASS
}

package l5;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk Kotlin RequiresOptIn annotation (marks an opt-in requirement and its level). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface c1_2 {
    a_2 level() default a_2.ERROR;

    /** Stands in for RequiresOptIn.Level. */
    enum a_2 {
        WARNING,
        ERROR
    }
}

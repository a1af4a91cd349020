package c;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk androidx.annotation RestrictTo (the scope an API is meant for). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface y0_2 {
    a_2[] value();

    /** Stands in for RestrictTo.Scope. */
    enum a_2 {
        LIBRARY_GROUP
    }
}

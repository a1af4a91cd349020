package m5;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk Kotlin Target annotation. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface f_2 {
    b_2[] allowedTargets();
}

package c;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk androidx.annotation NonNull (marks a value that is never null). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface n0_2 {
}

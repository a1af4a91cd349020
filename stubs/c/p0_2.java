package c;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk androidx.annotation Nullable (marks a value that may be null). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface p0_2 {
}

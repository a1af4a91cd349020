package m5;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk Kotlin MustBeDocumented annotation. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface c_2 {
}

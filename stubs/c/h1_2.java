package c;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk androidx.annotation VisibleForTesting (method annotation). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface h1_2 {
}

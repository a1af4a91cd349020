package a6;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk Kotlin InlineOnly annotation (a function only ever inlined). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface f_2 {
}

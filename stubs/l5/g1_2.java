package l5;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk Kotlin SinceKotlin annotation (the version an API appeared in). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface g1_2 {
    String version();
}

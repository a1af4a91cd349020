package c;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk androidx.annotation GravityInt (an int holding a Gravity value). */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface y_2 {
}

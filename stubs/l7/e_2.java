package l7;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stands in for the shrunk JetBrains Nullable annotation. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface e_2 {
}

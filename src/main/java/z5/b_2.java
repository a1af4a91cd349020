package z5;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import l5.c1_2;

import m5.e_2;
import m5.f_2;

/**
 * Kept in class files but not at run time, and it may only be placed on other annotation types.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
@m5.c_2
@e_2(m5.a_2.BINARY)
@f_2(allowedTargets = m5.b_2.ANNOTATION_CLASS)
@c1_2
public @interface b_2 {
}

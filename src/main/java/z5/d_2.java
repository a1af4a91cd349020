package z5;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import l5.c1_2;
import l5.g1_2;

import m5.e_2;
import m5.f_2;

/**
 * It has the same retention and targets as b_2, but it differs in its c1_2 level and g1_2 version.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
@m5.c_2
@e_2(m5.a_2.BINARY)
@f_2(allowedTargets = m5.b_2.ANNOTATION_CLASS)
@c1_2(level = c1_2.a_2.ERROR)
@g1_2(version = "1.3")
public @interface d_2 {
}

package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for a support-library annotation that the code names `v`, a name that the published
 * support-annotations jar does not hold. It marks an element and has no effect.
 */
@Retention(RetentionPolicy.CLASS)
public @interface v {
}

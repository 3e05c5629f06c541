/*
 * Stand-in for the host platform's annotation that marks a constant as the name of a setting.
 */
package kd.bos.gptas.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurableItem {
}

// Stand-in for Capacitor's Android library (not buildable here): names a plugin for the web layer.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Required here, whereas Capacitor's name defaults to empty, and its annotation takes more
   * elements.
   */
  String name();
}

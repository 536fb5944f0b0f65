// Stand-in for the Sydalio SDK's annotation, which cannot be had here: the plugin's visitors look
// for it by name in class files, so that the example and the tests can mark code with it.
package com.sydalio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface NoSydalio {
}

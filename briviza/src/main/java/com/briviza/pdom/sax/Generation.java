/*
 * Marker annotation without members, kept only in source but shown in Javadoc.
 */
package com.briviza.pdom.sax;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Generation {
}

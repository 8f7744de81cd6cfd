/*
 * Marker annotation with no members, retained only in source, absent from class files.
 */
package com.briviza.pdom.ds;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Reservation {
	
}

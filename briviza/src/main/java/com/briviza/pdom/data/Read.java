package com.briviza.pdom.data;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicate a method that does need a synchronized access but that doesn't modify anything
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Read
{

}

package com.briviza.pdom.data;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicate a method is refreshing a data
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Update
{

}

package com.briviza.pdom;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation de code marquant des parties à optimiser.
 * 
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Optimization {
}

package com.briviza.pdom.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * This annotation is used to label methods and fields in the API that must not
 * ever be used by application developers. They are part of the PDOM
 * implementation so be aware of the risk and instability they can induce when
 * using them.
 * </p>
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Debug {

}

package com.briviza.pdom.index.impl.xxl.functions;

import java.util.List;

import xxl.core.functions.Function;

/**
 * This class implements a function that satisfies 
 * mFunction.invoke(oValue) == mFunction.invoke() == mFunction.invoke(list) 
 * == mFunction.invoke(oValue, oParameters) == oConstant.
 *
 */
public class Constant extends Function {

	// Fields
	private Object mObject;
	
	// Constructor
	public Constant(Object constant){mObject = constant;}
	/**
	 * Every overload ignores its arguments and returns the object given at construction, including
	 * null.
	 */
	public Object invoke(){return mObject;}
	public Object invoke(List arguments) throws RuntimeException{return mObject;}
	public Object invoke(Object oValue, Object oParameters){return mObject;}
	public Object invoke(Object oValue){return mObject;}
}

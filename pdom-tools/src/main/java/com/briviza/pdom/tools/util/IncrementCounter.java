/*
 * Mutable int counter starting at a chosen value; equals and hashCode follow the current value, so
 * it must not change while used as a hash key.
 */
package com.briviza.pdom.tools.util;

public final class IncrementCounter implements Counter {
	public IncrementCounter(int startupValue) {
		currentValue=startupValue;
	}
	public void count(){
		currentValue++;
	}
	public void count(int anIncrement){
		currentValue += anIncrement;
	}
	public String toString(){
		return String.valueOf(currentValue);
	}
	public int value() {
		return currentValue;
	}
	@Override
	public boolean equals(Object c) {
		return c != null && c instanceof Counter && ((Counter) c).value() == currentValue;
	}
	@Override
	public int hashCode() {
		return currentValue;
	}
	int currentValue;
}

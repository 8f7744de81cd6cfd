/*
 * Contract for a mutable int tally that grows by one or by a given step.
 */
package com.briviza.pdom.tools.util;

public interface Counter {
	public void count();
	public void count(int anIncrement);
	@Override
	public boolean equals(Object c);
	public int value();
}

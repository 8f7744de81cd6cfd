package com.briviza.query;

/**
 * A sequence that may know its smallest and largest elements; null when unknown.
 */
public interface Bounded<T> {

	T getMin();

	T getMax();
}

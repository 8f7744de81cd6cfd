package com.briviza.query.context;

/**
 * Marks a restriction of the nodes searched by a {@link SearchContext}.
 */
public interface Restriction {
}

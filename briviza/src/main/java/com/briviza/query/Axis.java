package com.briviza.query;

/**
 * Axes relating a path step to the step before it, or the nodes searched to the nodes of a
 * restriction. CHILD_OR_SELF and PARENT_OR_SELF are not XPath axes.
 */
public enum Axis {
	SELF, CHILD, CHILD_OR_SELF, DESCENDANT, DESCENDANT_OR_SELF, PARENT, PARENT_OR_SELF, ANCESTOR, ANCESTOR_OR_SELF
}

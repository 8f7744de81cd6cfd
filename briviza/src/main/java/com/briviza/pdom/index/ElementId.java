/*
 * Immutable pair of a structural index path id and the ordpath-based identification of an element,
 * both fixed by the constructor.
 */
package com.briviza.pdom.index;

public final class ElementId {

    private final int mElementPathId;
    private final OrdpathNodeIdentification mElementId;

    public ElementId(int elementPathId, OrdpathNodeIdentification nodeIdentification) {
        super();
        mElementId = nodeIdentification;
        mElementPathId = elementPathId;
    }

    /**
     * Ordpath element id
     */
    public final OrdpathNodeIdentification getElementId() {
        return mElementId;
    }

    public final int getPathId() {
        return mElementPathId;
    }

}

/*
 * Checked exception that carries a list of messages rather than one, read back through an iterator
 * over the list given at construction.
 */
package com.briviza.pdom.addons.revision;

import java.util.Iterator;
import java.util.List;

public class RevisionException extends Exception {

    private static final long serialVersionUID = 2486737606367307837L;

    private List<String> mMessages;

    public RevisionException(List<String> pMessages) {
        mMessages = pMessages;
    }

    public Iterator<String> getMessages() {
        return mMessages.iterator();
    }
}

/*
 * Receives notices that some data became dirty or clean; the shared disabled handler ignores both
 * notices and never throws.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

public interface StatusHandler {
	StatusHandler DISABLED_STATUS_HANDLER = new StatusHandler() {
		@Override
		public void setDirty(Object data) {
			// Nothing to do:
		}
		@Override
		public void setClean(Object data) {
			// Nothing to do:
		}
	};

	void setDirty(Object data) throws PDOMException;

	void setClean(Object data) throws PDOMException;
}

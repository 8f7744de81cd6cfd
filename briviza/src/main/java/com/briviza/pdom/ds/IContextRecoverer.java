package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

/**
 * Reopens the container of a closed context, when a closed container is touched.
 */
public interface IContextRecoverer {

	/**
	 * @param closedContext the context of the closed container
	 * @return the context of the reopened container
	 * @throws PDOMException when the container cannot be reopened
	 */
	ContextImpl recover(Context closedContext) throws PDOMException;
}

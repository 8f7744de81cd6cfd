package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

/**
 * Status handler that can only stay clean or only stay dirty; the forbidden
 * transition throws an IllegalStateException.
 */
public class UnmodifiableStatusHandler implements StatusHandler {

  private final boolean staysClean;
  private final String message;
  private final StatusHandler statusHandler;
  /**
   * A shared handler that stays clean. setClean goes to the disabled handler and setDirty always
   * throws.
   */
  public static final StatusHandler CLEAN_STATUS_HANDLER = new UnmodifiableStatusHandler(StatusHandler.DISABLED_STATUS_HANDLER, true);

  /**
   * @param statusHandler
   * @param staysClean
   * @param message
   */
  public UnmodifiableStatusHandler(StatusHandler statusHandler, boolean staysClean, String message) {
    super();
    this.staysClean = staysClean;
    this.message = message;
    this.statusHandler = statusHandler;
  }

  /**
   * @param statusHandler
   * @param staysClean
   */
  private UnmodifiableStatusHandler(StatusHandler statusHandler, boolean staysClean) {
    // The message names the transition that is refused.
    this(statusHandler, staysClean, "This status handler can not be set to " + (staysClean ? "dirty" : "clean"));
  }

  /**
   * @see com.briviza.pdom.ds.StatusHandler#setDirty(java.lang.Object)
   */
  @Override
  public void setDirty(Object nodeDelegate) throws IllegalStateException, PDOMException {
    // A clean-only handler refuses setDirty; any other passes the call on.
    if (staysClean) {
      throw new IllegalStateException(message);
    } else {
      statusHandler.setDirty(nodeDelegate);
    }
  }

  /**
   * @see com.briviza.pdom.ds.StatusHandler#setClean(java.lang.Object)
   */
  @Override
  public void setClean(Object nodeDelegate) throws PDOMException {
    // Mirror of setDirty: only a clean-only handler forwards setClean.
    if (staysClean) {
      statusHandler.setClean(nodeDelegate);
    } else {
      throw new IllegalStateException(message);
    }
  }
}

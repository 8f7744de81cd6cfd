package com.briviza.pdom.log;

import org.apache.commons.logging.Log;

/**
 * Log wrapper which called with a parametrised message key looks for the formatted (then localized) message
 * through its {@link LocaleFormatter LocaleFormatter}, retrieving the defined patterns.
 */
public class LocalizedLogger implements ParametrizedLog{

	/**Log implementation to which the requests are forwarded.*/
	private final Log mLogger;
	/**Formatter instance configured according to the property file of the selected language*/
	final LocaleFormatter mLocaleFormatter;
	/**
	 * The log with its formatter, according to the localization configured selects the message to log by 
	 * its key name passed to the corresponding log methods through one formatter argument, 
	 * formats it (using {@link java.text.MessageFormat} template) by replacing the patterns with the provided parameters 
	 * (arguments as array objects) and forwards the built new string to the log for effective reporting.
	 * @param mLogger log which is name or location dependent and can be one of the commons logging types
	 * @param mLocaleFormatter formatter instance used to format requested messages
	 */
	public LocalizedLogger(final Log mLogger, final  LocaleFormatter mLocaleFormatter) {
		this.mLogger = mLogger;
		this.mLocaleFormatter = mLocaleFormatter;
	}

    public void info(String premessageKey, Object[] arguments){
        mLogger.info(mLocaleFormatter.format(premessageKey, arguments));
	}
	
    /**
	 * Forwards the message to the contained log instance at info level.
	 * @param message the message to log
	 */
	@Override
    public void info(Object message) {
		mLogger.info(message);
	}
	
	/**
	 * Forwards log request with the message and the throwable to the contained log instance 
	 * @param message
	 * @param th
	 */
	public void info(Object message, Throwable th) {
		mLogger.info(message, th);
	}
	 
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isDebugEnabled() isDebugEnabled()}
     *  to the contained log instance */
	@Override
    public boolean isDebugEnabled() {
		return mLogger.isDebugEnabled();
	}
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isErrorEnabled() isErrorEnabled()}
     *  to the contained log instance
     */
	@Override
    public boolean isErrorEnabled() {
		return mLogger.isErrorEnabled();
	}
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isFatalEnabled() isFatalEnabled()}
     *  to the contained log instance
     */
	@Override
    public boolean isFatalEnabled() {
		return mLogger.isFatalEnabled();
	}
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isInfoEnabled() isInfoEnabled()} 
     * to the contained log instance
	 */
	@Override
    public boolean isInfoEnabled() {
		return mLogger.isInfoEnabled();
	}
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isTraceEnabled() isTraceEnabled()} 
     * to the contained log instance
	 */
	@Override
    public boolean isTraceEnabled() {
		return mLogger.isTraceEnabled();
	}
	/**
     * Forwards log request as {@link org.apache.commons.logging.Log#isWarnEnabled() isWarnEnabled()}
     *  to the contained log instance
     */
	@Override
    public boolean isWarnEnabled() {
		return mLogger.isWarnEnabled();
	}
			
	/**
	 * Forwards the request to the inner log instance.
	 * Use {@link #trace(String, Object[]) trace(String premessageMessageKey, Objects[] arguments)} with
     * a parametrised message.
	 * @param message 
	 */
	@Override
    public void trace(Object message) {
		mLogger.trace(message);
	}
	
	/**
	 * Forwards request as {@link org.apache.commons.logging.Log#trace(Object, Throwable) trace(Object message, Throwable cause)}
	 * to the contained logger.
	 * @param message 
	 * @param cause
	 */
	 @Override
    public void trace(Object message, Throwable cause) {
		mLogger.trace(message, cause);
	}
	
	/**
	 * Forwards the request to the inner log instance.
	 * @param message
	 * use {@link #debug(String, Object[]) debug(String premessageKey, Object[] arguments)} with
     * the proper message pattern.
	 * use i.e: <code>mLocalizedLog.debug(PREMESSAGE_KEY,ARG)</code>
	 */
	@Override
    public void debug(Object message) {
		mLogger.debug(message);
	}
	
	/**
	 * Forwards request as {@link org.apache.commons.logging.Log#debug(Object, Throwable) debug(Object message, Throwable cause)}
	 * to the contained log instance.
	 * @param message
	 * @param cause
	 */
	@Override
    public void debug(Object message, Throwable cause) {
		mLogger.debug(message, cause);
	}
	
	/**
	 * Forwards the request to the contained log instance fixed unique argument.
	 * @param message use {@link #warn(String, Object[]) warn(String premessageKey, Object[] arguments)} with
     * the proper message pattern.
	 * use i.e: <code>mLocalizedLog.warn(PREMESSAGE_KEY,ARG)</code>
	 */
	@Override
    public void warn(Object message) {
		mLogger.warn(message);
	}
	
	/**
	 * Forwards request to the contained log instance as {@link org.apache.commons.logging.Log#warn(Object, Throwable) warn(Object message, Throwable cause)}
	 * @param message
	 * @param cause
	 */
	 @Override
     public void warn(Object message, Throwable cause) {
	    mLogger.warn(message, cause);
	}
	
	/**
	 * Forwards request to the contained log instance.
	 * @param message use {@link #error(String, Object[]) error(String premessageKey, Object[] arguments)} with
     * the proper message pattern.
	 * use i.e: <code>mLocalizedLog.error(PREMESSAGE_KEY,ARG)</code>
	 */
	@Override
    public void error(Object message) {
		mLogger.error(message);
	}
	
	/**
	 * Forwards request to the contained log instance as {@link org.apache.commons.logging.Log#error(Object, Throwable) error(Object message, Throwable cause)}
	 * @param message
	 * @param cause
	 */
	 @Override
     public void error(Object message, Throwable cause) {
	    mLogger.error(message, cause);
	}
	
	/**
	 * Forwards request to the contained log instance at fatal level.
	 * @param message use {@link #fatal(String, Object[]) fatal(String premessageKey, Object[] arguments)} with
     * the proper message pattern.
	 * use i.e: <code>mLocalizedLog.fatal(PREMESSAGE_KEY,ARG)</code>
	 */
	@Override
    public void fatal(Object message){
		mLogger.fatal(message);
	}
	
	/**
	 * Forwards to the logger the message and the cause with a fatal log.
	 * @param message
	 * @param cause
	 */
    @Override
	public void fatal(Object message, Throwable cause) {
		mLogger.fatal(message, cause);
	}
	
	/**
	 * Forwards to this logger the trace level log string created formatting the constant prefix message with given arguments as parameters.
	 * @param premessageKey 
	 * @param arguments
	 */
	@Override
    public void trace(String premessageKey, Object[] arguments){
		mLogger.trace(mLocaleFormatter.format(premessageKey, arguments));
	}
	
	/**
	 * Forwards to this logger the debug level log string created formatting the constant prefix message with given arguments as parameters.
	 * @param premessageKey
	 * @param arguments
	 */
	@Override
    public void debug(String premessageKey, Object[] arguments){
	    mLogger.debug(mLocaleFormatter.format(premessageKey, arguments));
	}
	
	/**
	 * Forwards to this logger the warning log string created formatting the constant prefix message with given arguments as parameters.
	 * @param premessageKey
	 * @param arguments
	 */
	@Override
    public void warn(String premessageKey, Object[] arguments){
	    mLogger.warn(mLocaleFormatter.format(premessageKey, arguments));
	}
	
	/**
	 * Forwards to this logger the error level log string created formatting the constant prefix message with given arguments as parameters.
	 * @param premessageKey
	 * @param arguments
	 */
	@Override
    public void error(String premessageKey, Object[] arguments){
	    mLogger.error(mLocaleFormatter.format(premessageKey, arguments));
	}
	
	/**
	 * Forwards to this logger the fatal level log string created formatting the constant prefix message with given arguments as parameters.
	 * @param premessageKey
	 * @param arguments
	 */
	@Override
    public void fatal(String premessageKey, Object[] arguments){
	    mLogger.fatal(mLocaleFormatter.format(premessageKey, arguments));
	}
	/**
	 * Logger printable description
	 */
	@Override
    public String toString() {
		return "logger="+mLogger.toString()+ " locale-formatter="+ mLocaleFormatter.toString() ;
	}

}

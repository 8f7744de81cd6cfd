package com.briviza.pdom.log;

import org.apache.commons.logging.Log;

/**
 * Log taking, beside plain messages, a message key and its arguments, formatted into the logged message.
 */
public interface ParametrizedLog extends Log {

	void trace(String premessageKey, Object[] arguments);

	void debug(String premessageKey, Object[] arguments);

	void info(String premessageKey, Object[] arguments);

	void warn(String premessageKey, Object[] arguments);

	void error(String premessageKey, Object[] arguments);

	void fatal(String premessageKey, Object[] arguments);
}

package com.briviza.pdom.log;

import com.briviza.pdom.PDOM;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class takes as input the locale (current or selected by user) and it retrieves message from the
 * corresponding properties file. It builds the formatted output message interpolating patterns and variables from strings.
 */
public class LocaleFormatter {
	/**
	 * Object array passed when no parameters for formatting are used.
	 */
	public final static Object[] NO_ARGUMENT = new Object[] {};
	
	private final ResourceBundle pdomResourceBundle;
	/**
	 * Initializes the locale formatter matching the parameter supported locale to the corresponding locale configuration.
	 * @param locale the selected or default locale
	 */
	public LocaleFormatter (final Locale locale)  {
		pdomResourceBundle = ResourceBundle.getBundle(PDOM.PDOM_PACKAGE_NAME
				+ ".resources.properties.LogMessages", locale);
	}
	
	/**
	 * Retrieves the key from the internal resources matching the argument <code>keyName</code>
	 * Returns formatted string according to given parameters. Does not include pdom error code
	 */
	public String format(String keyName, List arguments) {
		String message = getMessage(keyName);
		return MessageFormat.format(message, arguments.toArray());
	}

    /**
     * Similar to {@link #format(String, java.util.List) format(String keyName, List arguments)}
     * with a list of arguments passed as an object array.
     * @param premessageKey the key belonging to the message to format in the bundled property file
     * @param arguments the arguments replacing variable placeholders
     */
    public String format(String premessageKey, Object[] arguments) {
        String message = getMessage(premessageKey);
		return MessageFormat.format(message, arguments);
    }
	
	/**
	 * Retrieves from the resource bundle the message matching the argument <code>keyName</code>
	 * @param keyName the key of the message
	 * @return the message pattern
	 */
	private String getMessage(String keyName) {
		return pdomResourceBundle.getString(keyName);
	}
	
	/**
	 * Pretty string representation
	 */
	public String toString() {
		return "resource-bundle=" + pdomResourceBundle.toString();
	}
}

package com.briviza.pdom.util;

import com.briviza.pdom.PDOM;

import java.util.Properties;

/**
 * 
 * Utiltité statique pour gérer les propriétés de ce package.
 * Les propriétés traitées sont préfixées par PDOM.PDOM_PACKAGE_NAME ou "pdom."
 * 
 */
public abstract class PrefixedProperties {
	
    /**
     * @param key
     * @return boolean si la propriété système indique faux ("off", "no" , "false", "n")
     * 
     */
    public static final boolean isSystemPropertyFalse(String key) {
    	String val = getSystemProperty(key);
		// equalsIgnoreCase returns false for null, so an unset property is not false here. Only
		// false, no, off and n count, ignoring case.
		return (val != null && "false".equalsIgnoreCase(val)) ||
				"no".equalsIgnoreCase(val) ||
				"off".equalsIgnoreCase(val) ||
				"n".equalsIgnoreCase(val);
    }
    
    /**
     * @param key
     * @return boolean si la propriété système n'indique pas faux ("off", "no" , "false", "n")
     * donc vrai si non défini ou vrai
     * 
     */
    public static final boolean isSystemPropertyTrueOrNull(String key) {
		// A value in neither word list, such as "maybe", makes both isSystemPropertyTrueOrNull and
		// isSystemPropertyFalseOrNull return true.
		return !isSystemPropertyFalse(key);
    }
    
    /**
     * @param key
     * @return boolean si la propriété système n'indique pas vrai ("on", "yes" , "true", "y")
     * donc vrai si non défini ou faux
     * 
     */
    public static final boolean isSystemPropertyFalseOrNull(String key) {
		return !isSystemPropertyTrue(key);
    }
    
    /**
     * @param key
     * @return boolean si la propriété système indique vrai ("on", "yes" , "true", "y")
     * 
     */
    public static final boolean isSystemPropertyTrue(String key) {
    	String val = getSystemProperty(key);
		return (val != null && "true".equalsIgnoreCase(val)) ||
				"yes".equalsIgnoreCase(val) ||
				"on".equalsIgnoreCase(val) ||
				"y".equalsIgnoreCase(val);
    }
    

	/**
	 * Retourne la valeur de la propriété système préfixée soit par PDOM.PDOM_PACKAGE_NAME soit par "pdom."
	 * Sinon <code>null</code>.
	 * 
	 * @param key La clef de propriété sans les préfixes
	 */
    public static String getSystemProperty(String key) {
    	return getSystemProperty(key, null);
    }

	/**
	 * Retourne la valeur de la propriété système préfixée soit par PDOM.PDOM_PACKAGE_NAME soit par "pdom."
	 * Sinon c'est la valeur par défaut.
	 * 
	 * @param key La clef de propriété sans les préfixes
	 * @param defaut Valeur par défaut
	 */
    public static String getSystemProperty(String key, String defaut) {
		// The live JVM system properties are read on every call, so later System.setProperty calls
		// are seen.
		return getProperty(System.getProperties(), key, defaut);
    }

    /**
	 * Retourne la valeur de la propriété préfixée soit par PDOM.PDOM_PACKAGE_NAME soit par "pdom."
	 * Sinon <code>null</code>.
     * 
     * @param prop les propriétés à lire
     * @param key La clef de propriété sans les préfixes
     */
    public static String getProperty(Properties prop, String key) {
		return getProperty(prop, key, null);
    }
    
    /**
     * Retourne la valeur de la propriété préfixée soit par PDOM.PDOM_PACKAGE_NAME soit par "pdom."
     * Sinon c'est la valeur par défaut.
     * 
     * @param prop les propriétés à lire
     * @param key La clef de propriété sans les préfixes
     * @param defaut Valeur par défaut
     */
    public static String getProperty(Properties prop, String key, String defaut) {
    	// The PDOM.PDOM_PACKAGE_NAME key wins over the "pdom." key, which wins over the default.
    	// The inner lookup runs even when the outer key is set.
    	return prop.getProperty(PDOM.PDOM_PACKAGE_NAME + "." + key, prop.getProperty("pdom." + key, defaut));
    }
    
}

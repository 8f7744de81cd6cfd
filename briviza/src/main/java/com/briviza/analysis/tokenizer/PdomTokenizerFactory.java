/*
 * Chooses the ITokenizer behind PdomStandardTokenizer. A null or empty class name gives a
 * PdomTokenizerImpl. Otherwise the requested name is honored only when it equals the name of the
 * tokenizer class held by the runtime configuration, and that class's Reader constructor is then
 * cached by name and reused. A missing or mismatched class, or a caught reflective failure, logs a
 * warning once per class name and falls back to PdomTokenizerImpl. The constructor cache and the
 * warned-names set are static, created lazily and touched only under mLock. The configuration must
 * be non-null whenever a class name is given, as every such path dereferences it.
 */
package com.briviza.analysis.tokenizer;

import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class PdomTokenizerFactory {

    /**
     * Maps a requested class name to the Reader constructor of the configured class.
     */
    private static Map<String, Constructor<ITokenizer>> mCustomConstructors = null;

    /**
     * Class names that have already produced a warning.
     */
    private static Set<String> mWarningsShown = null;

    /**
     * Capacity and load factor shared by the constructor map and the warnings set.
     */
    private static final int CONSTRUCTOR_MAP_INITIAL_SIZE = 1;

    private static final int CONSTRUCTOR_MAP_LOAD_FACTOR = 1;

    /**
     * Private monitor guarding both lazily created collections.
     */
    private static final Object mLock = new int[0];

    public final static ITokenizer getTokenizer(Reader reader) {
        return getTokenizer(reader, null, null);
    }

    public final static ITokenizer getTokenizer(Reader reader,
            String tokenizerClassName,
            IRuntimeConfigurationViewer iRuntimeConfiguration) {

        // This path skips reflection entirely and never consults the configuration, which may then
        // be null.
        if ((null == tokenizerClassName) || "".equals(tokenizerClassName)) {
            return new PdomTokenizerImpl(reader);
        }

        String warning = "";
        boolean warnUser = false;

        Constructor<ITokenizer> tokenizerConstructor = null;
        Class tokenizerClass = null;
        try {
            // A cached constructor is reused only while the configuration holds its class.
            Constructor<ITokenizer> cachedConstructor;
            synchronized (mLock) {
                // The lookup is locked because the map is created lazily and HashMap is not
                // thread-safe.
                cachedConstructor = getConstructorMap().get(tokenizerClassName);
            }
            if (cachedConstructor != null
                    && cachedConstructor.getDeclaringClass() == iRuntimeConfiguration
                            .getFTTokenizerClass()) {
                // Instantiation runs outside the lock, so concurrent callers do not wait on
                // tokenizer construction.
                return cachedConstructor.newInstance(reader);
            }

            synchronized (mLock) {
                if (null == iRuntimeConfiguration.getFTTokenizerClass()) {
                    warning = "No FTTokenizer class '" + tokenizerClassName
                            + "' specified";
                    warnUser = true;
                } else {
                    tokenizerClass = iRuntimeConfiguration
                            .getFTTokenizerClass();
                    // The match uses getName(), so the requested name must be the fully qualified
                    // binary name.
                    if (tokenizerClass.getName().equals(tokenizerClassName)) {
                        // The constructor is looked up as one taking a Reader, whatever the
                        // reader's runtime class.
                        tokenizerConstructor = tokenizerClass
                                .getConstructor(new Class[] { Reader.class });
                        ITokenizer newTokenizer = tokenizerConstructor
                                .newInstance(new Object[] { reader });
                        // Overwrites any entry left from a previously configured class, so the
                        // next call takes the cached path.
                        getConstructorMap().put(tokenizerClassName,
                                tokenizerConstructor);

                        return newTokenizer;
                    }
                    warning = "Specified FTTokenizer class name '"
                            + tokenizerClass.getName()
                            + "' is not the same than expected one '"
                            + tokenizerClassName + "'";
                    warnUser = true;
                }
            }

        } catch (InstantiationException e) {
            // Each caught failure only records its text; control falls through to the warning and
            // fallback below.
            warning = e.toString();
            warnUser = true;
        } catch (SecurityException e) {
            warning = e.toString();
            warnUser = true;
        } catch (NoSuchMethodException e) {
            warning = e.toString();
            warnUser = true;
        } catch (IllegalArgumentException e) {
            warning = e.toString();
            warnUser = true;
        } catch (IllegalAccessException e) {
            warning = e.toString();
            warnUser = true;
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the tokenizer's own constructor threw.
            warning = e.toString();
            warnUser = true;
        }

        // Each failing class name is reported only once
        synchronized (mLock) {
        if (warnUser && (!getWarningsSet().contains(tokenizerClassName))) {

            // The message names the requested class, the fallback class and the recorded reason.
            StringBuilder builder = new StringBuilder(
                    "Could not instantiate a Tokenizer for class '").append(
                    tokenizerClassName).append("'. Using '").append(
                    PdomTokenizerImpl.class.getName()).append(
                    "' instead.\nReason : ").append(warning.toString());

            // Prefers the configuration's localized logger, else the JDK anonymous logger.
            if (null != iRuntimeConfiguration.getLocalizedLogger()) {
                iRuntimeConfiguration.getLocalizedLogger().warn(
                        builder.toString());
            } else {
                Logger.getAnonymousLogger().warning(builder.toString());
            }
            // Recording the name keeps later failures for the same class silent.
            getWarningsSet().add(tokenizerClassName);
        }
        }

        // Reached after every failed or mismatched attempt, so callers get a PdomTokenizerImpl
        // instead of an exception for the caught cases.
        return new PdomTokenizerImpl(reader);
    }

    /**
     * Lazily creates the map; callers hold mLock, so it is created once.
     */
    private static final Map<String, Constructor<ITokenizer>> getConstructorMap() {
        if (mCustomConstructors == null) {
            mCustomConstructors = new HashMap<String, Constructor<ITokenizer>>(
                    CONSTRUCTOR_MAP_INITIAL_SIZE, CONSTRUCTOR_MAP_LOAD_FACTOR);
        }
        return mCustomConstructors;
    }

    /**
     * Same lazy, lock-dependent creation for the warnings set.
     */
    private static final Set<String> getWarningsSet() {
        if (mWarningsShown == null) {
            mWarningsShown = new HashSet<String>(CONSTRUCTOR_MAP_INITIAL_SIZE,
                    CONSTRUCTOR_MAP_LOAD_FACTOR);
        }
        return mWarningsShown;
    }

}

package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import org.apache.xerces.dom.DOMXSImplementationSourceImpl;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Utility class creating LSSerializer and LSOutput instances from a shared DOM Load and Save implementation.
 */
public final class Serializer
{
    /** The DOM registry instance for the Load and Save feature. */
    private static DOMImplementationRegistry  registry                  = null;

    /** The DOM implementation for the Load and Save feature. */
    private static DOMImplementationLS        domLSImplementation       = null;

    /** Lock guarding the access to the shared DOM implementation. */
    private static final int[] serializerLock = new int[0];

    /**
     * Setup the DOM Load and Save implementation if it has not been done yet.
     * 
     * @throws ClassCastException This exception is raised when a cast fails.
     * @throws ClassNotFoundException This exception is raised when a class has not been found.
     * @throws InstantiationException This exception is raised when an instanciation failed.
     * @throws IllegalAccessException This exception is raised when access to class/methods/... is illegal.
     * @throws PDOMException This exception is raised when a general not DOM related problem happened.
     */
    private static final void setup() throws ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException, PDOMException
    {
        // This check and the assignments are not synchronized here, so every caller must hold
        // serializerLock.
        if (registry == null)
        {
            // get DOM Implementation using DOM Registry
            registry = DOMImplementationRegistry.newInstance();
            if (registry.getDOMImplementation("LS") == null) {
                // This is Xerces' own source, used when the registry offers no "LS"
                // implementation.
                domLSImplementation = (DOMImplementationLS) new DOMXSImplementationSourceImpl().getDOMImplementation("LS");
            } else {
                domLSImplementation = (DOMImplementationLS) registry.getDOMImplementation("LS");
            }
            if (domLSImplementation == null) {
                throw new PDOMException(ExceptionSource.CAUSE.JAXP, "Cannot find a DOM LS implementation");
            }
        }
    }

    /**
     * Obtain a new LSSerializer.
     * 
     * @return a new LSSerializer.
     * 
     * @throws ClassCastException This exception is raised when a cast fails.
     * @throws ClassNotFoundException This exception is raised when a class has not been found.
     * @throws InstantiationException This exception is raised when an instantiation failed.
     * @throws IllegalAccessException This exception is raised when access to class/methods/... is illegal.
     * @throws PDOMException This exception is raised when a problem concerning only the PDOM is happening.
     */
    public static LSSerializer newLSSerializer() throws ClassCastException, ClassNotFoundException, InstantiationException, IllegalAccessException, PDOMException
    {
        LSSerializer lsserializer;

        // The lock covers the lazy setup and the calls on the shared implementation.
        synchronized (serializerLock)
        {
            setup();
            // create a Serializer for all documents in the factory context using default setting
            lsserializer = domLSImplementation.createLSSerializer();
            DOMConfiguration domConfig = lsserializer.getDomConfig();
            // Output omits the XML declaration, and the serializer skips its well-formedness
            // checks.
            domConfig.setParameter("xml-declaration", Boolean.FALSE);
            domConfig.setParameter("well-formed", Boolean.FALSE);
        }
        return lsserializer;
    }

    /**
     * Obtain a new LSOutput initialized with the given OutputStream.
     * 
     * @param outputStream the stream to use for the new LSOutput.
     * 
     * @return a new LSOutput.
     */
    public static LSOutput newLSOutput(final OutputStream outputStream)
    {
        LSOutput lsoutput;

        synchronized (serializerLock)
        {
            // domLSImplementation is only set by setup(), which only newLSSerializer calls, so
            // that method must have run at least once first.
            lsoutput = domLSImplementation.createLSOutput();
            lsoutput.setByteStream(outputStream);
        }
        return lsoutput;
    }

    /**
     * Obtain a new LSOutput initialized with the given Writer.
     * 
     * @param writer the stream to use for the new LSOutput.
     * 
     * @return a new LSOutput.
     */
    public static LSOutput newLSOutput(final Writer writer)
    {
        LSOutput lsoutput;

        synchronized (serializerLock)
         {
            lsoutput = domLSImplementation.createLSOutput();
            lsoutput.setCharacterStream(writer);
        }
        return lsoutput;
    }
}

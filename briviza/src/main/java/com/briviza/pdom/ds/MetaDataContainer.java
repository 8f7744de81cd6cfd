package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.ls.LSException;

/**
 * Implemented by the structures that write their meta data to a stream and read it back.
 */
public interface MetaDataContainer {

    /**
     * Must read exactly the layout writeMetaData produces, starting from a stream positioned at
     * the first byte of that data.
     */
    public void readMetaData(DataInputStream stream)
    /* */throws IOException, FactoryConfigurationError, PDOMException;

    public void writeMetaData(DataOutputStream stream)
    /* */throws IOException, LSException, ClassCastException, FactoryConfigurationError, PDOMException;
}

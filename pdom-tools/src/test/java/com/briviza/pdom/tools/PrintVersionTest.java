/*
 * Runs PrintVersion.main with standard output captured and trimmed: with no argument it must print
 * the code's format versions, and with the path of a PDOM it must print the version stored in that
 * file, which for a file just written equals new Version().toString().
 */
package com.briviza.pdom.tools;

import static org.junit.Assert.assertEquals;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.ds.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class PrintVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PrintVersion.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8").trim();
    }

    @Test
    public void printsTheCodeVersion() throws Exception {
        // Four names joined by underscores, then their four numbers in the same order: Preamble
        // 13, Storage 27, StorageConfiguration 13, IndexStorage 24; this string changes whenever
        // one of those versions does.
        assertEquals("Preamble_Storage_StorageConfiguration_IndexStorage=13_27_13_24", run());
    }

    @Test
    public void printsTheVersionAFileHolds() throws Exception {
        GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
        // Both indexes are switched off, so the file is created without building them; only the
        // stored version is read back.
        conf.setIndexed(false);
        conf.setFTIndexed(false);
        File file = new File(tmp.getRoot(), "v.pdom");
        new PDOM().create(new InputSource(new StringReader("<a/>")), file, conf);
        assertEquals(new Version().toString(), run(file.getPath()));
    }
}

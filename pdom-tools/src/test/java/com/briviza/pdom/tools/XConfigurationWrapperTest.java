/*
 * Writes an .xconf file and checks that XConfigurationWrapper.getFromFile carries each attribute
 * and child element into a GenerationConfiguration; the same file is then passed to
 * XQueryEvaluator.main, which builds a temporary PDOM from XML and runs a query on it. Further
 * tests check the message for an unsupported language and what ConfigurationPrinter prints for a
 * PDOM created with default settings.
 */
package com.briviza.pdom.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.tools.util.XConfigurationWrapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class XConfigurationWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes UTF-8 text into the temporary root; a second call with the same name overwrites the
     * file.
     */
    File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The stop list holds le and la, one per line, and is referenced by its full path; only the
     * language attribute varies between tests.
     */
    File xconf(String language) throws IOException {
        File stop = write("stop.txt", "le\nla\n");
        return write("conf.xconf", "<conf language='" + language + "' nodes-per-page='64'"
                + " compression-level='BEST_COMPRESSION' index='true' text-index='true' cache-size='100'"
                + " log-level='ERROR' thread-safe='true'><index id-index='true'/>"
                + "<text-index stemming='true'><word size-min='2' size-max='30'/>"
                + "<exclusion file='" + stop.getPath() + "'/></text-index>"
                + "<revisions><revision key='r1' startTag='s' endTag='e'/></revisions></conf>");
    }

    @Test
    public void xconfConfiguresTheStorageAnXQueryRunsOn() throws Exception {
        File conf = xconf("fr");
        GenerationConfiguration g = XConfigurationWrapper.getFromFile(conf);
        assertEquals(ELanguage.FRENCH, g.getLanguage());
        // The log language follows the same language attribute.
        assertEquals(ELanguage.FRENCH, g.getLogLanguage());
        assertEquals(64, g.getNodesPerPage());
        assertEquals(ECompressionLevel.BEST_COMPRESSION, g.getCompressionLevel());
        assertEquals(ELogLevel.ERROR, g.getLogLevel());
        assertEquals(100, g.getCacheSize());
        // The index element's id-index gives isSTRIdIndexed, and the text-index element's stemming
        // gives getFTStemming.
        assertTrue(g.isThreadSafe() && g.isSTRIdIndexed() && g.getFTStemming());
        assertEquals(30, g.getFTWordMaxSize());
        // The stop words keep the order in which the file lists them.
        assertEquals("[le, la]", g.getFTStopList().toString());
        assertEquals(1, g.getRevisionDefinitions().size());

        File doc = write("doc.xml", "<lib><book lang='en'>Moby Dick</book><book lang='fr'>Les Misérables</book></lib>");
        File out = new File(tmp.getRoot(), "out.txt");
        // setProperty returns the previous value, which the finally block puts back, or clears
        // when there was none, so other tests see the property as it was.
        String oldTemp = System.setProperty("pdom.temp.dir", tmp.getRoot().getPath());
        try {
            // Arguments are the source ("+" means build from this XML file), the query file, the
            // output file and the configuration file.
            XQueryEvaluator.main(new String[] { "+" + doc.getPath(),
                    write("q.xq", "string(//book[@lang='fr'])").getPath(), out.getPath(), conf.getPath() });
        } finally {
            if (oldTemp == null) System.clearProperty("pdom.temp.dir"); else System.setProperty("pdom.temp.dir", oldTemp);
        }
        // The é must survive the whole path (UTF-8 source, stored PDOM, UTF-8 output) for the
        // result to match.
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("[Les Misérables]"));
    }

    @Test
    public void unknownLanguageIsRefusedWithTheBundleMessage() throws Exception {
        try {
            XConfigurationWrapper.getFromFile(xconf("KLINGON"));
            fail();
        } catch (ConfigurationException e) {
            assertEquals("The given language KLINGON is not supported: use en or fr.", e.getMessage());
        }
    }

    @Test
    public void configurationPrinterPrintsTheSettingsOfAStoredFile() throws Exception {
        File file = new File(tmp.getRoot(), "c.pdom");
        new PDOM().create(new InputSource(new StringReader("<a>b</a>")), file,
                ConfigurationFactory.createGenerationConfiguration());
        File out = new File(tmp.getRoot(), "conf.txt");
        // Arguments are the stored PDOM and the file the settings are printed to.
        ConfigurationPrinter.main(new String[] { file.getPath(), out.getPath() });
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The file was created with a default configuration, so these are default values:
        // BEST_SPEED, 256 nodes per page and a maximum word size of 20, unlike the 64 and 30 set
        // by the xconf.
        assertTrue(printed, printed.startsWith("StorageConfiguration :\ncharset=UTF-8\n"));
        assertTrue(printed, printed.contains("compression level=BEST_SPEED\n") && printed.contains("nodes-per-page=256\n")
                && printed.contains("full-text indexed=true\n") && printed.contains("word-max-size=20\n"));
    }
}

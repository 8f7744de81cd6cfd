/*
 * Checks that the structural index takes its settings from XML streams: an exclusion list keeps
 * named elements and attributes out of the index, and a case list makes the values of named
 * attributes match without regard to case. A stream that does not follow the expected element and
 * attribute names is refused with PDOMException as soon as it is set. Queries go through the query
 * helper, and found turns each result into one string.
 */
package com.briviza.pdom.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.query.Axis;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class StructuralIndexConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The code attributes of the nodes found, or their names when they have none. */
    static String found(XMLQueryHelper helper, SearchContext ctx) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Iterator<Node> it = helper.getNodes(ctx); it.hasNext();) {
            Element e = (Element) it.next();
            // Uses the code attribute when there is one, otherwise the element name; trim makes an
            // empty result "".
            b.append(e.hasAttribute("code") ? e.getAttribute("code") : e.getNodeName()).append(' ');
        }
        return b.toString().trim();
    }

    static SearchContext path(String name) {
        // A single descendant step with a null namespace.
        return new PathContext(Arrays.asList(new PathStep(Axis.DESCENDANT, null, name)));
    }

    static SearchContext attribute(String name, String value) {
        return new AttributeNamesAndValuesContext(new String[] { name },
                new ValueRetriever[] { new StringValueRetriever(value) });
    }

    @Test
    public void exclusionsAndCaseFileTakeEffectInTheStructuralIndex() throws Exception {
        GenerationConfiguration g = ConfigurationFactory.createGenerationConfiguration();
        // Keeps title elements and lang attributes out of the structural index.
        g.setSTRExclusions(xml("<exclusions><exclusion element-name='title'/><exclusion attribute-name='lang'/></exclusions>"));
        // Makes values of the code attribute match without regard to case.
        g.setSTRAttributeValueCaseSensitiveness(xml("<attribute-value-case-insensitivity><attribute name='code'/></attribute-value-case-insensitivity>"));
        PDOM pdom = new PDOM();
        pdom.create(new InputSource(new StringReader("<lib><book code='AB1' lang='en'><title>Moby Dick</title></book>"
                + "<book code='cd2' lang='fr'><title>Les Misérables</title></book></lib>")), new File(tmp.getRoot(), "s.pdom"), g);
        // The same instance opens the file it has just created, with no arguments.
        pdom.open();
        XMLQueryHelper helper = pdom.getXMLQueryHelper();
        assertEquals("AB1 cd2", found(helper, path("book")));
        // The excluded title elements and lang attributes are not found, though they are still in
        // the document.
        assertEquals("", found(helper, path("title")));
        assertEquals("", found(helper, attribute("lang", "en")));
        // Case is ignored both ways: ab1 finds AB1, and CD2 finds cd2.
        assertEquals("AB1", found(helper, attribute("code", "ab1")));
        assertEquals("cd2", found(helper, attribute("code", "CD2")));
        pdom.close();
    }

    @Test
    public void filesBreakingTheSchemaAreRefused() throws Exception {
        GenerationConfiguration g = ConfigurationFactory.createGenerationConfiguration();
        try {
            // An "exclude" element where "exclusion" is expected is refused.
            g.setSTRExclusions(xml("<exclusions><exclude element-name='title'/></exclusions>"));
            fail();
        } catch (PDOMException expected) {
        }
        try {
            // An attribute entry with no name is refused.
            g.setSTRAttributeValueCaseSensitiveness(xml("<attribute-value-case-insensitivity><attribute/></attribute-value-case-insensitivity>"));
            fail();
        } catch (PDOMException expected) {
        }
    }
}

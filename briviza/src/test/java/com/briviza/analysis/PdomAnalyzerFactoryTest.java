/*
 * Checks the terms that PdomAnalyzerFactory analyzers produce for given stop words, size bounds,
 * language, case and diacritics flags. It then builds a French stemmed full-text index and queries
 * it. The tokens helper runs one analyzer over a string and joins its terms with spaces. The index
 * test first creates a file with default settings, then a French stemmed one from the same
 * configuration object, reopens the latter read-only and collects the ids of the elements a text
 * query returns.
 */
package com.briviza.analysis;

import static com.briviza.pdom.configuration.enums.ELanguage.ENGLISH;
import static com.briviza.pdom.configuration.enums.ELanguage.FRENCH;
import static org.junit.Assert.assertEquals;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.query.context.TextContext;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The token chains PdomAnalyzerFactory builds for each language and setting, and a French
 * full-text index built with stemming.
 */
public class PdomAnalyzerFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The terms the analyzer gives for the text, space separated. */
	private static String tokens(List<String> stopWords, int min, int max, ELanguage language, boolean caseSensitive,
			boolean stemming, boolean diacriticsSensitive, String text) throws Exception {
		TokenStream stream = PdomAnalyzerFactory.getAnalyzer(stopWords, min, max, language, caseSensitive, stemming,
				diacriticsSensitive).tokenStream("text", text);
		StringBuilder terms = new StringBuilder();
		// next() returns null once the stream is exhausted, and term() gives each token's text
		// after every filter in the chain.
		for (Token token = stream.next(); token != null; token = stream.next()) {
			terms.append(terms.length() == 0 ? "" : " ").append(token.term());
		}
		return terms.toString();
	}

	@Test
	public void englishKeepsMailsAndNumbersWholeAndFoldsAcronyms() throws Exception {
		// Expected trace: "The" and both "in" are dropped as stop words, the possessive 's is
		// removed, the mail address and both numbers stay whole, and the acronym U.S.A. folds to
		// usa.
		assertEquals("quick fox mail fox@example.com 2 dogs usa 2009",
				tokens(null, 1, 255, ENGLISH, false, false, false, "The QUICK fox's mail: fox@example.com, 2 dogs in the U.S.A. in 2009"));
	}

	@Test
	public void frenchStemsOnlyWhenAsked() throws Exception {
		String text = "les chevaux mangeaient des pommes";
		assertEquals("chevaux mangeaient pommes", tokens(null, 1, 255, FRENCH, false, false, false, text));
		// The same text with stemming on: chevaux becomes cheval, mangeaient becomes mang and
		// pommes becomes pomm. The stop words les and des are dropped with or without stemming.
		assertEquals("cheval mang pomm", tokens(null, 1, 255, FRENCH, false, true, false, text));
	}

	@Test
	public void stopWordsAndSizeBoundsDropTokens() throws Exception {
		// The caller's stop words are added to the built-in ones ("the"); both bounds are inclusive.
		assertEquals("ate big today", tokens(Arrays.asList("fox"), 3, 5, ENGLISH, false, false, false, "the fox ate big cheeses today"));
		// English lowercases before the stop filter, French after it.
		assertEquals("", tokens(null, 1, 255, ENGLISH, false, false, false, "The"));
		// French keeps one les. The stop filter matches only the lowercase les, so Les passes it
		// and is lowercased afterwards.
		assertEquals("les", tokens(null, 1, 255, FRENCH, false, false, false, "Les les"));
	}

	@Test
	public void diacriticsAndCaseFoldUnlessSensitive() throws Exception {
		String text = "\u00c9l\u00e8ve Fran\u00e7ais \u00c7A";
		// Four flag settings on one text: fold case and diacritics, keep case only, keep
		// diacritics only, and keep both, which returns the text unchanged.
		assertEquals("eleve francais ca", tokens(null, 1, 255, ENGLISH, false, false, false, text));
		assertEquals("Eleve Francais CA", tokens(null, 1, 255, ENGLISH, true, false, false, text));
		assertEquals("\u00e9l\u00e8ve fran\u00e7ais \u00e7a", tokens(null, 1, 255, ENGLISH, false, false, true, text));
		assertEquals(text, tokens(null, 1, 255, ENGLISH, true, false, true, text));
	}

	@Test
	public void frenchFullTextIndexHoldsStems() throws Exception {
		GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
		// a file made first with the default settings leaves no analyzer behind for the next one
		new PDOM().create(new InputSource(new StringReader("<r>chevaux</r>")), new File(tmp.getRoot(), "en.pdom"), conf);
		// The second create uses the same configuration object, now switched to French stemming.
		// The expected ids rely on chevaux and cheval reducing to the same stem.
		conf.setLanguage(FRENCH);
		conf.setFTStemming(true);
		File file = new File(tmp.getRoot(), "fr.pdom");
		new PDOM().create(new InputSource(new StringReader("<r><p id='a'>Les chevaux mangeaient</p><p id='b'>un cheval</p></r>")), file, conf);
		// Reopened read-only, using the runtime and storage parts of the same configuration.
		conf.setReadWrite(false);
		PDOM pdom = new PDOM();
		pdom.open(file, conf.getRuntimeConfiguration(), conf.getStorageConfiguration());
		List<String> ids = new ArrayList<String>();
		for (Iterator<Node> it = pdom.getXMLQueryHelper().getNodes(new TextContext("cheval")); it.hasNext();) {
			ids.add(((Element) it.next()).getAttribute("id"));
		}
		pdom.close();
		// Both paragraphs match the query cheval, a through chevaux and b through cheval, and the
		// ids must come back in that order.
		assertEquals("[a, b]", ids.toString());
	}
}

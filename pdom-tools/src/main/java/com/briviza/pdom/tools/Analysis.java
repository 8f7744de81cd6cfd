package com.briviza.pdom.tools;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.tools.Analyzer.AnalysisType;

import java.io.File;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Prints the statistics of a PDOM (names, paths, ids, attribute values, tokens) as counted by the
 * three analyzers: over the DOM, over the indexes and through the query helper.
 * <p>
 * The only argument is the PDOM file name. If it starts with a +, the file named is an XML one from
 * which a PDOM is created first.
 * </p>
 */
public final class Analysis {

	/** Logger of the analysis tools. */
	public static final Logger LOGGER = Logger.getLogger(Analysis.class.getName());

	/**
	 * The main() of the tool.
	 * 
	 * @param arguments Arguments of the command line.
	 * @throws Exception
	 */
	public static void main(String[] arguments) throws Exception {
		GenerationConfiguration pdomConfiguration = ConfigurationFactory.createGenerationConfiguration();
		PDOM iPdom = new PDOM();
		if (arguments[0].startsWith("+")) {
			pdomConfiguration.setSTRIdIndexed(true);
			iPdom.create(new InputSource(new File(arguments[0].substring(1)).toURI().toString()), null, pdomConfiguration);
			pdomConfiguration.setReadWrite(false);
			iPdom.open();
		} else {
			pdomConfiguration.setReadWrite(false);
			iPdom.open(new File(arguments[0]), pdomConfiguration.getRuntimeConfiguration(), pdomConfiguration.getStorageConfiguration());
		}
		Document iDocument = iPdom.getOpenedDocument();

		DomAnalyzer iDomAnalyzer = new DomAnalyzer(iDocument);
		IndexAnalyzer iIndexAnalyzer = new IndexAnalyzer(iPdom.getContext());
		XmlQueryHelperAnalyzer iQueryAnalyzer = new XmlQueryHelperAnalyzer(iPdom.getXMLQueryHelper(), iPdom.getContext().getNSNamesDictionary());
		Analyzer[] iAnalyzers = { iDomAnalyzer, iIndexAnalyzer, iQueryAnalyzer };
		for (Analyzer iAnalyzer : iAnalyzers) {
			if (iAnalyzer == iQueryAnalyzer) {
				// The query helper only counts the names and values it is given: those of the DOM.
				iQueryAnalyzer.setReferenceElementNSNames(iDomAnalyzer.getCounts(AnalysisType.ELEMENT_NS_NAMES).keySet());
				iQueryAnalyzer.setReferenceAttributeEscapedValues(iDomAnalyzer.getCounts(AnalysisType.ATTR_VALUES).keySet());
			}
			// count(TOKENS) uses the analyzer set here.
			iAnalyzer.textTokenizer = iPdom.getRuntimeConfiguration().getTextAnalyzer();
			System.out.println(iAnalyzer.getClass().getSimpleName());
			for (AnalysisType iType : AnalysisType.values()) {
				iAnalyzer.count(iType);
				System.out.println(iType + "=" + iAnalyzer.getCounts(iType));
			}
		}
		// The PDOM made from an XML file is a temporary one.
		if (arguments[0].startsWith("+")) {
			iPdom.delete();
		} else {
			iPdom.close();
		}
	}
}

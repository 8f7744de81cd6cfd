package com.briviza.pdom.tools;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.StemmableTokenStream;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.tools.util.Counter;
import com.briviza.pdom.tools.util.IncrementCounter;
import com.briviza.query.XMLQueryException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * An object of this class manages statistics of distinct node and attribute
 * values, tokens and element names occurences.
 */
public abstract class Analyzer {

  /**
   * Each constant keys one counter map in counts, and count(type) dispatches on it, so a new
   * constant needs a case there.
   */
  public enum AnalysisType {
    NODE_PATHS, PATHS, IDS, ATTR_NS_NAMES, ATTR_VALUES, TOKENS, ELEMENT_NS_NAMES
  }

  /**
   * Stores the counters : for each analysis type, a Map containing the name of
   * the item counted pointing to a counter that contains distinct elements
   * occurences.
   */
  final Map<AnalysisType, Map<String, Counter>> counts = new HashMap<>();
  /**
   * These fields alias the TreeMaps held in counts, so clearing or filling one also changes what
   * getCounts returns. TOKENS has no alias and is reached through getCounts.
   */
  protected final Map<String, Counter> elementNSNamesCounts;
  protected final Map<String, Counter> attributesValuesCounts;
  protected final Map<String, Counter> attributesNSNamesCounts;
  protected final Map<String, Counter> idsCounts;
  protected final Map<String, Counter> nodePathsCounts;
  protected final Map<String, Counter> pathsCounts;
  /**
   * Default Constructor. Initializes the counters map.
   */
  protected Analyzer() {
    // One TreeMap per type keeps keys in sorted string order. This must run before the alias
    // fields below are read, or they would be null.
    for (AnalysisType analysisType : AnalysisType.values()) {
      counts.put(analysisType, new TreeMap<String, Counter>());
    }

    elementNSNamesCounts = counts.get(AnalysisType.ELEMENT_NS_NAMES);
    attributesValuesCounts = counts.get(AnalysisType.ATTR_VALUES);
    attributesNSNamesCounts = counts.get(AnalysisType.ATTR_NS_NAMES);
    idsCounts = counts.get(AnalysisType.IDS);
    nodePathsCounts = counts.get(AnalysisType.NODE_PATHS);
    pathsCounts = counts.get(AnalysisType.PATHS);

  }

  /**
   * increments a count for a key in a count map
   * @param aCountersMap The Map of counters
   * @param aCounterKey The key of the element
   * @param aIncrement The increment to add to the counter
   */
  protected static final void incrementKeyCount(final Map<String, Counter> aCountersMap, final String aCounterKey, final int aIncrement) {
    // A zero increment leaves the map untouched, so a key counted zero times stays absent rather
    // than mapped to zero. An absent key gets a new IncrementCounter built from the increment.
    if (aIncrement != 0) {
      if (aCountersMap.containsKey(aCounterKey)) {
        aCountersMap.get(aCounterKey).count(aIncrement);
      } else {
        aCountersMap.put(aCounterKey, new IncrementCounter(aIncrement));
      }
    }
  }

  /**
   * increments a count for a key in a count map
   * @param aCountersMap The Map of counters
   * @param aCounterKey The key of the element
   */
  protected static final void incrementKeyCount(final Map<String, Counter> aCountersMap, final String aCounterKey) {
    // Single-step variant: an absent key gets a counter built from 1, and a present one is counted
    // once more.
    if (aCountersMap.containsKey(aCounterKey)) {
      aCountersMap.get(aCounterKey).count();
    } else {
      aCountersMap.put(aCounterKey, new IncrementCounter(1));
    }
  }

  /**
   * Counts distinct element NS names occurrences in the analyzed document and stores it
   * as a map containing {element NS name => integer}.
   */
  public abstract void countElementsNSNames() throws IllegalArgumentException, IndexOutOfBoundsException;
  /**
   * Counts distinct Attributes Values occurrences in the analyzed document and stores it
   * as a map containing {Attributes Values => integer}.
   */
  public abstract void countAttributesValues();
  /**
   * Counts Attributes Names (and NS Names) occurrences in the analyzed document and stores it
   * as a map containing {Attributes Names => integer}.
   */
  public abstract void countAttributesNSNames() throws PDOMException;

  /**
   * Counts ids occurrences in the analyzed document and stores it
   * as a map containing {ids => integer}.
   */
  public abstract void countIds();

  /**
   * Counts distinct occurrences of paths nodes in the analyzed document and stores it
   * as a map containing {paths nodes => integer}.
   */
  public abstract void countPathsNodes();

  /**
   * Counts distinct occurrences of whole paths in the analyzed document and stores it
   * as a map containing {paths => integer}.
   */
  public abstract void countPaths();

  /**
   * Performs the tokens analysis on the analyzed document.
   * After execution, the object contains the values of the tokens encountered in
   * the document along with the number of occurrences of each one.
   * @param aTextTokenizer the analyzer to use
   * @throws UnavailableDataException if the analyzed data is unavailable (generally if a Node has no context)
   */
  public abstract void countTokens(org.apache.lucene.analysis.Analyzer aTextTokenizer) throws UnavailableDataException, PDOMException;

  /**
   * Returns the live map rather than a copy, so callers see later counting and their changes
   * affect this analyzer.
   */
  public final Map<String, Counter> getCounts(AnalysisType type) {
    return counts.get(type);
  }

  /**
   * Counts items encountered in the analyzed document depending on the type.
   * After execution, the object contains the values of the items encountered in
   * the document along with the number of occurrences of each one.
   * @param type the type of the analysis
   * @see AnalysisType
   * @throws UnavailableDataException if the analyzed data is unavailable (generally if a Node has no context)
   */
  public final void count(AnalysisType type) throws UnavailableDataException, PDOMException {
    switch (type) {
      case PATHS:
        countPaths();
        break;
      case NODE_PATHS:
        countPathsNodes();
        break;
      case ATTR_NS_NAMES:
        countAttributesNSNames();
        break;
      case ATTR_VALUES:
        countAttributesValues();
        break;
      case ELEMENT_NS_NAMES:
        countElementsNSNames();
        break;
      case TOKENS:
        // textTokenizer is the analyzer the caller set (Analysis sets the PDOM's), or the one the
        // last countTokens call stored, or null if none.
        countTokens(textTokenizer);
        break;
      case IDS:
        countIds();
        break;
      default:
        // Reached only by a constant with no case above. A null type fails at the switch before
        // getting here.
        throw new IllegalArgumentException(String.valueOf(type));
    }
  }
  org.apache.lucene.analysis.Analyzer textTokenizer;

  /**
   * Counts each token occurrence into the TOKENS map, which is never cleared here, so successive
   * calls add up. textTokenizer must be a PdomAnalyzer, or the cast fails.
   */
  protected void incrementTokensCounts(final String aSourceText) throws IOException {
    final Map<String, Counter> tokensCounts = getCounts(AnalysisType.TOKENS);

    final TokenStream iStream = new StemmableTokenStream((PdomAnalyzer) textTokenizer, aSourceText, false);
    // next() returns null at the end of the stream, so the loop advances at the bottom.
    for (Token currentToken = iStream.next(); currentToken != null;) {
      incrementKeyCount(tokensCounts, currentToken.termText());
      currentToken = iStream.next();
    }
    iStream.close();
  }

  /**
   * Exceptions thrown by this class methods are runtime ones, as it has no
   * recovering mechanism
   */
  public static class AnalysisRuntimeException extends RuntimeException {

    /**
     * Wraps checked failures so overriding methods without matching throws clauses can still
     * report them.
     */
    public AnalysisRuntimeException(XMLQueryException aE) {
      super(aE);
    }

    public AnalysisRuntimeException(IOException aEx) {
      super(aEx);
    }

    public AnalysisRuntimeException(PDOMException aEx) {
      super(aEx);
    }

  }
 }

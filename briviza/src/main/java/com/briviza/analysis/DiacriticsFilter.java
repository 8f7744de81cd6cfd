package com.briviza.analysis;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Token filter that rewrites chars 0 to 255 found in the replacement table. A token with no such
 * char is passed on as the same Token object.
 */
public class DiacriticsFilter extends TokenFilter
{
	/**
	 * Replacement strings for various 8 bit chars
	 */
	private static final String[] mDiacriticsStrings = new String[256];

	/**
	 * The filter token
	 */
	private Token mToken = null;
	
	//Initialisation statique de la table des chars diacritiques...
	static 
	{
		// Temporary lookup that is copied into the array below. It is not kept after class
		// initialisation.
		Map<Character, String>		lpChars = new HashMap<Character, String>();
		lpChars.put(Character.valueOf('\u00C0'), "A"); //LATIN CAPITAL LETTER A WITH GRAVE
		lpChars.put(Character.valueOf('\u00C1'), "A"); //LATIN CAPITAL LETTER A WITH ACUTE
		lpChars.put(Character.valueOf('\u00C2'), "A"); //LATIN CAPITAL LETTER A WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00C3'), "A"); //LATIN CAPITAL LETTER A WITH TILDE
		lpChars.put(Character.valueOf('\u00C4'), "A"); //LATIN CAPITAL LETTER A WITH DIARESIS
		lpChars.put(Character.valueOf('\u00C5'), "A"); //LATIN CAPITAL LETTER A WITH RING ABOVE
		lpChars.put(Character.valueOf('\u00E0'), "a"); //LATIN SMALL LETTER A WITH GRAVE
		lpChars.put(Character.valueOf('\u00E1'), "a"); //LATIN SMALL LETTER A WITH ACUTE
		lpChars.put(Character.valueOf('\u00E2'), "a"); //LATIN SMALL LETTER A WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00E3'), "a"); //LATIN SMALL LETTER A WITH TILDE
		lpChars.put(Character.valueOf('\u00E4'), "a"); //LATIN SMALL LETTER A WITH DIARESIS
		lpChars.put(Character.valueOf('\u00E5'), "a"); //LATIN SMALL LETTER A WITH RING ABOVE
		lpChars.put(Character.valueOf('\u00C7'), "C"); //LATIN CAPITAL LETTER C WITH CEDILLA
		lpChars.put(Character.valueOf('\u00E7'), "c"); //LATIN SMALL LETTER C WITH CEDILLA
		lpChars.put(Character.valueOf('\u00C8'), "E"); //LATIN CAPITAL LETTER E WITH GRAVE
		lpChars.put(Character.valueOf('\u00C9'), "E"); //LATIN CAPITAL LETTER E WITH ACUTE
		lpChars.put(Character.valueOf('\u00CA'), "E"); //LATIN CAPITAL LETTER E WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00CB'), "E"); //LATIN CAPITAL LETTER E WITH DIARESIS
		lpChars.put(Character.valueOf('\u00E8'), "e"); //LATIN SMALL LETTER E WITH GRAVE
		lpChars.put(Character.valueOf('\u00E9'), "e"); //LATIN SMALL LETTER E WITH ACUTE
		lpChars.put(Character.valueOf('\u00EA'), "e"); //LATIN SMALL LETTER E WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00EB'), "e"); //LATIN SMALL LETTER E WITH DIARESIS
		lpChars.put(Character.valueOf('\u00CC'), "I"); //LATIN CAPITAL LETTER I WITH GRAVE
		lpChars.put(Character.valueOf('\u00CD'), "I"); //LATIN CAPITAL LETTER I WITH ACUTE
		lpChars.put(Character.valueOf('\u00CE'), "I"); //LATIN CAPITAL LETTER I WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00CF'), "I"); //LATIN CAPITAL LETTER I WITH DIARESIS
		lpChars.put(Character.valueOf('\u00EC'), "i"); //LATIN SMALL LETTER I WITH GRAVE
		lpChars.put(Character.valueOf('\u00ED'), "i"); //LATIN SMALL LETTER I WITH ACUTE
		lpChars.put(Character.valueOf('\u00EE'), "i"); //LATIN SMALL LETTER I WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00EF'), "i"); //LATIN SMALL LETTER I WITH DIARESIS
		lpChars.put(Character.valueOf('\u00D1'), "N"); //LATIN CAPITAL LETTER N WITH TILDE
		lpChars.put(Character.valueOf('\u00F1'), "n"); //LATIN SMALL LETTER N WITH TILDE
		lpChars.put(Character.valueOf('\u00D2'), "O"); //LATIN CAPITAL LETTER O WITH GRAVE
		lpChars.put(Character.valueOf('\u00D3'), "O"); //LATIN CAPITAL LETTER O WITH ACUTE
		lpChars.put(Character.valueOf('\u00D4'), "O"); //LATIN CAPITAL LETTER O WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00D5'), "O"); //LATIN CAPITAL LETTER O WITH TILDE
		lpChars.put(Character.valueOf('\u00D6'), "O"); //LATIN CAPITAL LETTER O WITH DIARESIS
		lpChars.put(Character.valueOf('\u00F2'), "o"); //LATIN SMALL LETTER O WITH GRAVE
		lpChars.put(Character.valueOf('\u00F3'), "o"); //LATIN SMALL LETTER O WITH ACUTE
		lpChars.put(Character.valueOf('\u00F4'), "o"); //LATIN SMALL LETTER O WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00F5'), "o"); //LATIN SMALL LETTER O WITH TILDE
		lpChars.put(Character.valueOf('\u00F6'), "o"); //LATIN SMALL LETTER O WITH DIARESIS
		lpChars.put(Character.valueOf('\u00D9'), "U"); //LATIN CAPITAL LETTER U WITH GRAVE
		lpChars.put(Character.valueOf('\u00DA'), "U"); //LATIN CAPITAL LETTER U WITH ACUTE
		lpChars.put(Character.valueOf('\u00DB'), "U"); //LATIN CAPITAL LETTER U WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00DC'), "U"); //LATIN CAPITAL LETTER U WITH DIARESIS
		lpChars.put(Character.valueOf('\u00F9'), "u"); //LATIN SMALL LETTER U WITH GRAVE
		lpChars.put(Character.valueOf('\u00FA'), "u"); //LATIN SMALL LETTER U WITH ACUTE
		lpChars.put(Character.valueOf('\u00FB'), "u"); //LATIN SMALL LETTER U WITH CIRCUMFLEX
		lpChars.put(Character.valueOf('\u00FC'), "u"); //LATIN SMALL LETTER U WITH DIARESIS
		lpChars.put(Character.valueOf('\u00DD'), "Y"); //LATIN CAPITAL LETTER Y WITH ACUTE
		lpChars.put(Character.valueOf('\u00FD'), "y"); //LATIN SMALL LETTER Y WITH ACUTE
		lpChars.put(Character.valueOf('\u00FF'), "y"); //LATIN SMALL LETTER Y WITH DIARESIS
		// Some replacements are longer than one char, which is why the replacement loop tracks a
		// shift.
		lpChars.put(Character.valueOf('\u00C6'), "AE"); //LATIN CAPITAL LIGATURE AE
		lpChars.put(Character.valueOf('\u00E6'), "ae"); //LATIN SMALL LIGATURE AE
		lpChars.put(Character.valueOf('\u00D8'), "OE"); //LATIN CAPITAL LETTER O WITH STROKE
		lpChars.put(Character.valueOf('\u00F8'), "oe"); //LATIN SMALL LETTER O WITH STROKE
		// These keys were already put above. HashMap keeps the last value, so U+00C5 becomes "AA"
		// and U+00E5 becomes "aa", not "A" and "a".
		lpChars.put(Character.valueOf('\u00C5'), "AA"); //LATIN CAPITAL LETTER A WITH RING ABOVE
		lpChars.put(Character.valueOf('\u00E5'), "aa"); //LATIN SMALL LETTER A WITH RING ABOVE

		//Variable de classe alimentée...
		for (int i = 0; i < mDiacriticsStrings.length; i++)
		{
			// The int is cast to char and autoboxed to Character so it matches the map's keys. An
			// Integer key would never be found.
			String lsDiacriticsChar = lpChars.get((char) i);
			if (lsDiacriticsChar != null)
				mDiacriticsStrings[i] = lsDiacriticsChar;
		}
	}


	public DiacriticsFilter(TokenStream lpTokenStream)
	{
		super(lpTokenStream);
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.analysis.TokenStream#next()
	 */
	@Override
	public Token next() throws IOException
	{
		// Returns null once input is exhausted, which ends this stream too.
		mToken = input.next();
		// Permet de receuillir le token existant, verifier les token ci-apres...
		if (mToken == null)
			return null;

		// Null means no char was replaced, and the original token is then returned instead of a
		// copy.
		String lsWithoutDiacritics = replaceCharacterWithDiacritics(mToken.termText());
		if (lsWithoutDiacritics != null)
		{
			// Renvoi d'un nouveau token
			return new Token(lsWithoutDiacritics, mToken.startOffset(), mToken.endOffset(), mToken.type());
		}
		else
		{
			// La chaine est inchangée, renvoi du jeton tel quel
			return mToken;
		}
	}

	/**
	 * Replaces the characters with diacritics of the given string.
	 * 
	 * @param pString
	 * @return The string without diacritics, or null if nothing was replaced
	 */
	private String replaceCharacterWithDiacritics(String pString)
	{
		StringBuffer lpReturnedString = null;
		// Décalage dû aux remplacements de plusieurs caractères
		int lnShift = 0;

		// i walks the unchanged input while the buffer grows with multi-char replacements, and
		// lnShift maps i to the buffer position. In "Æsop", Æ at i=0 becomes "AE" and the shift
		// becomes 1, so 's' at i=1 sits at buffer index 2.
		for (int i = 0; i < pString.length(); i++)
		{
			char lTestedChar = pString.charAt(i);
			// The bound check keeps chars at or above 256 from indexing past the table.
			if (lTestedChar < mDiacriticsStrings.length && mDiacriticsStrings[lTestedChar] != null)
			{
				// Si le tableau n'est pas encore initialisé et que
				// la chaine en entrée contient un char à remplacer
				if (lpReturnedString == null)
				{
					// The copy is made on the first replaced char only, so unchanged tokens
					// allocate nothing.
					lpReturnedString = new StringBuffer(pString);
				}
				lpReturnedString.replace(i + lnShift, i + lnShift + 1, mDiacriticsStrings[lTestedChar]);
				// One char is removed and length() chars are inserted, so a two-char replacement
				// adds 1 and a one-char replacement adds 0.
				lnShift += mDiacriticsStrings[lTestedChar].length() - 1;
			}
		}

		if (lpReturnedString != null)
			return lpReturnedString.toString();
		else
			return null;
	}

}

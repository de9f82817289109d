package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.N2S;

import java.util.Map;

/**
 * Words that are not taken for chemical names: common words (blacklist.txt), the generic names
 * marked "generic" there, and the naming acronyms of the name dictionary.
 */
public final class Blacklist {

    private static final Map<String, String[]> words = N2S.load(Blacklist.class, "blacklist.txt");

    private Blacklist() {
    }

    /**
     * @param word a standardized word
     */
    public static boolean isCommonLanguageWord(String word, boolean acceptGenericNames, boolean enableAcronyms) {
        String[] entry = words.get(word);
        if (entry != null) {
            // An entry with no further column is always common. One with a column counts only when
            // generic names are refused.
            return entry.length == 0 || !acceptGenericNames;
        }
        // Unlisted words are common only when they are dictionary acronyms and acronyms are
        // disabled.
        return !enableAcronyms && N2S.isAcronym(word);
    }
}

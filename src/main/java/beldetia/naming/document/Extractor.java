/*
 * Scans text word by word and turns runs of words that import as chemical names, SMILES, InChI or
 * CAS numbers into Hit entries in the hits list, keeping other words as plain Tokens when non-hits
 * are wanted. Text enters through extract or putChunk, passes through putWord, which cuts at ';'
 * and '/', and putWordSplit, which queues each word with its position in the parallel words and
 * values lists. When the queue reaches the window length, process takes the last successful
 * candidate it reaches while growing from the first queued word, and otherwise tries colon, comma,
 * hyphen and bracket rewriting before emitting that word as a non-hit. Each attempt goes through
 * importName, the optional time limit, format detection, OCR correction and the N2S parser, whose
 * prefix-progress reports decide how far process keeps extending a candidate. Callers must end
 * with processAll, or use extract, so the last queued words are flushed.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Finds chemical names, SMILES, InChI strings and CAS numbers in text and converts them to molecules.
 */
public class Extractor {

    /**
     * A timeout of 0 imports names directly; any other value runs each import through
     * TimeLimitedTask with that limit. wantNonHits decides whether unmatched words are kept as
     * plain tokens, and correctErrors enables the OCR correction passes in importRawNameNoTimeout.
     */
    public Extractor(int timeout, boolean wantNonHits, boolean correctErrors, D2S.Options o) {
        this.timeout = timeout;
        this.wantNonHits = wantNonHits;
        correctOCRerrors = correctErrors;
        this.options = o;
    }

    /**
     * Shared by all instances and incremented once per parser attempt in
     * importRawNameNoTimeoutNoCorrect.
     */
    static int calls = 0;

    /**
     * Zero disables the time limit in importRawName.
     */
    int timeout;

    /**
     * The input text can be broken into two sorts of 'tokens': Hits: known chemical names and formulas and words not in the dictionary:
     * Misses
     * When processing input text, it is separated into words *in case* it contains a chemistry name. Only when a contiguous sequence of
     * words fails to be a chemistry name, do we convert these words back into misses, i.e. the original text.
     */
    public static class Token {
        public final String text;
        /**
         * Copy of the extractor's nonSeparatedToken flag at the moment the token was emitted.
         */
        public final boolean nonSeparatedToken;

        Token(String text, boolean nonSeparatedToken) {
            this.text = text;
            this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    /**
     * A token that is a chemistry name and can be translated to a molecule (a Hit)
     */
    public static class Hit extends Token {
        /**
         * The trimmed text that was converted to the molecule.
         */
        public final String name;
        public final Molecule molecule;
        /**
         * The value queued with the hit's first word, a character position or -1; for a dropped
         * leading number it comes from the next word, and for separator or bracket rewriting it is
         * the computed position of the matched part.
         */
        public final Object value;

        Hit(String text, boolean nonSeparatedToken, String name, Molecule m, Object value) {
            super(text, nonSeparatedToken);
            this.name = name;
            this.molecule = m;
            this.value = value;
        }

        @Override
        public String toString() {
            return text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

    /**
     * Output in text order, appended to and never cleared here: Hit entries for recognized names
     * and, only when wantNonHits is set, Token entries for everything else.
     */
    public ArrayList<Token> hits = new ArrayList<>();

    /**
     * Refreshed from the N2S parser state after every parser call; it selects the window length
     * and whether process stops extending a candidate at the first failed import.
     */
    private boolean optimizePrefixes = true;

    /**
     * Queue size at which putWordSplit forces process to run: 15 words with prefix optimization,
     * otherwise 3.
     */
    private int windowLength() {
        if (optimizePrefixes) {
            return 15;
        }
        return 3;
    }

    /**
     * Parallel queues: the value at each index of values (a position or -1) belongs to the word at
     * the same index of words, and every add and remove touches both.
     */
    private LinkedList<String> words = new LinkedList<>();
    private LinkedList<Object> values = new LinkedList<>();

    /**
     * When true, dbg prints trace lines to standard output.
     */
    public boolean dbg = false;

    /**
     * Same characters as StringTokenizer's default delimiters, so both putChunk variants treat the
     * same characters as whitespace.
     */
    private static final String delims = " \t\n\r\f";

    boolean wantNonHits;
    /**
     * Set by putWord while the pieces of a word cut at ';' or '/' are flushed, and copied into
     * each token emitted meanwhile.
     */
    boolean nonSeparatedToken = false;
    boolean correctOCRerrors;

    public D2S.Options options;

    /**
     * Cumulative over all extract calls on this instance; it only drives the progress message
     * every 100 lines.
     */
    int lineNumber = 0;

    void dbg(String message) {
        if (dbg) {
            System.out.println("DBG: " + message);
        }
    }

    /**
     * Lines are fed without positions (value -1), so process joins the words of a candidate with
     * single spaces; the final processAll flushes words still queued at end of input.
     */
    public void extract(Reader r) throws IOException {
        BufferedReader in = new BufferedReader(r);
        for (String line; (line = in.readLine()) != null; ) {
            lineNumber++;
            if (lineNumber % 100 == 0) {
                dbg(lineNumber + " lines processed");
            }

            putChunk(line);
        }
        processAll();
    }

    /**
     * Queues whitespace-separated words with value -1 meaning the position is unknown; nothing is
     * flushed, so the caller must finish with processAll.
     */
    public void putChunk(String s) {
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreElements()) {
            String word = st.nextToken();
            putWord(word, -1);
        }
    }

    public static boolean isWhitespace(char c) {
        return delims.indexOf(c) != -1;
    }

    /**
     * Delimiters come back as tokens so each whitespace character advances position by one; for
     * example "ab  cd" at 0 queues "ab" at 0 and "cd" at 4.
     */
    void putChunk(String s, int position) {
        StringTokenizer st = new StringTokenizer(s, delims, true);
        while (st.hasMoreElements()) {
            String word = st.nextToken();
            if (word.length() == 1 && isWhitespace(word.charAt(0))) {
                position++;
                continue;
            }
            putWord(word, position);
            position += word.length();
        }
    }

    /**
     * Characters at which putWord cuts a word into pieces that are matched separately.
     */
    private static Pattern wordSplitter = Pattern.compile("[;/]");

    /**
     * Words holding '&' (possible HTML entities) or starting with "InChI=" are queued whole;
     * others are cut at ';' and '/', the queue is flushed before each separator and the separator
     * is queued as its own word, so no candidate spans it.
     */
    public void putWord(String word, Object value) {
        if (word.indexOf('&') == -1 && !word.startsWith("InChI=")) {
            boolean endsWithSemicolon = false;

            // Deal with lists of names separated by semicolons:
            // item 1.; item 2.; item 3.; item 4;
            if (word.endsWith(";")) {
                // String.split drops trailing empty strings, so the appended "." makes sure a last
                // piece exists and the final ';' gets queued; the "." itself is skipped by the
                // break below. For "abc;" the pieces are "abc" and ".".
                endsWithSemicolon = true;
                word += ".";
            }

            String parts[] = wordSplitter.split(word);
            // Index in word of the separator after the current piece: -1 plus each piece's length
            // plus one, e.g. 3 for "abc;".
            int posSeparator = -1;
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    // Flushes all earlier words so none of them can join the next piece.
                    processAll();
                    nonSeparatedToken = true;
                    if (value instanceof Integer) {
                        // Integer values move from the start of the previous piece to the
                        // separator, then below by one more to the start of this piece.
                        value = (Integer) value + parts[i - 1].length();
                    }
                    putWordSplit(word.charAt(posSeparator) + "", value);
                    if (value instanceof Integer) {
                        value = (Integer) value + 1;
                    }
                }
                if (i == parts.length - 1 && endsWithSemicolon) {
                    break;
                }
                putWordSplit(parts[i], value);
                posSeparator += parts[i].length() + 1;
            }
            nonSeparatedToken = false;
        } else {
            putWordSplit(word, value);
        }
    }

    /**
     * A ";" flushes the buffer both before and after it is queued, so it is always matched alone.
     * A full window is scanned until it has room again.
     */
    void putWordSplit(String word, Object value) {
        word = trimControlChars(word);//remove control chars from end of word
        // Words made only of control characters are dropped without being emitted.
        if(word.length()==0) return;

        if (";".equals(word)) {
            processAll();
        }
        words.addLast(word);
        values.addLast(value);
        // A full queue is processed until it holds one word fewer than the window, leaving room
        // for the next word.
        if (words.size() >= windowLength()) {
            process(windowLength() - 1);
        }

        if (";".equals(word)) {
            processAll();
        }
    }

    /**
     * Strips trailing characters of Unicode category CONTROL; returns "" when every character is
     * one.
     */
    private String trimControlChars(String word) {
        int i = word.length();
        while( --i >= 0 ) {
            if( Character.getType(word.charAt(i)) != Character.CONTROL ) {
                return word.substring(0, i+1);
            }
        }
        return "";
    }

    public void processAll() {
        process(0);
    }

    /**
     * Runs process while more than window words are queued; each run emits or drops at least one
     * word from the front.
     */
    void process(int window) {
        while (words.size() > window) {
            process();
        }
    }

    void addNonHit(String word) {
        // Without wantNonHits an unmatched word is discarded entirely.
        if (!wantNonHits) {
            return;
        }

        hits.add(new Token(word, nonSeparatedToken));
    }

    /**
     * Set when the word "cyclic" is emitted as a non-hit; the next process call then tries no
     * candidate, so the following word cannot start a hit except through separator or bracket
     * rewriting.
     */
    private boolean ignoreNext = false;

    void addHit(String word, String name, Molecule m, Object value) {
        if (dbg) {
            dbg("Hit: " + word + " @@ " + name + " -> " + Util.getDictionarySmiles(m));
        }
        hits.add(new Hit(word, nonSeparatedToken, name, m, value));
    }

    /**
     * Longest parser prefix seen during one process call, and the longest during the current
     * import attempt; process compares them to see whether the added word made progress.
     */
    String bestPrefixParsed = "";
    String lastPrefixParsed = "";

    /**
     * Grows a candidate from the first queued word one word at a time, importing each, and keeps
     * the last candidate that gave a molecule; that is emitted as a hit and its words removed, and
     * if none succeeded the first word is rewritten by separators or emitted as a non-hit.
     */
    void process() {
        if (skipPathological()) {
            return;
        }

        String bestWord = null;
        int bestI = -1;
        Molecule bestM = null;

        String sourceText = null;
        String word = null;
        boolean noSpace = false;
        bestPrefixParsed = "";
        for (int i = 0; i < words.size(); i++) {
            if (ignoreNext) {
                ignoreNext = false;
                break;
            }

            String lastWord = words.get(i);
            // The word "all" ends extension, keeping any hit already found.
            if ("all".equals(lastWord)) {
                break;
            }
            // A word starting with "reductase" ends extension and discards any hit found so far,
            // so the first word ends up rewritten or a non-hit.
            if (lastWord.startsWith("reductase")) {
                bestWord = null;
                break;
            }

            // Import works on the HTML-decoded text, while sourceText keeps the original words for
            // the hit's text.
            String decodedLastWord = Standardize.decodeHTML(lastWord);
            if (word == null) {
                sourceText = words.get(i);
                word = decodedLastWord;
            } else {
                int startPos = ((Number) values.get(0)).intValue();
                int curPos = ((Number) values.get(i)).intValue();
                // Without positions the words are joined by one space, or none after a split-name
                // hyphen; with positions sourceText is padded so each word starts at its offset
                // from the first, e.g. "benzoic" at 10 and "acid" at 18 give "benzoic acid".
                if (startPos == -1) {
                    if (!noSpace) {
                        sourceText += " ";
                    }
                } else {
                    int desiredLength = curPos - startPos;
                    while (sourceText.length() < desiredLength) {
                        sourceText += " ";
                    }
                }
                sourceText += words.get(i);
                word = word + (noSpace ? "" : " ") + decodedLastWord;
            }
            noSpace = false;
            String name = trimWord(word);
            Molecule m;
            // A name beginning with a lone dash is not tried and ends extension.
            if (name.startsWith("- ")) {
                break;
            }

            // Reset so prefixParsed records only what this attempt parsed.
            lastPrefixParsed = null;
            m = importName(name);

            if (dbg) {
                debugResult(name, m);
            }
            // If this attempt parsed further than any earlier one in this call, the name is still
            // growing, so a failed import moves to the next word instead of reaching the break
            // below.
            if (lastPrefixParsed != null && lastPrefixParsed.length() > bestPrefixParsed.length()) {
                bestPrefixParsed = lastPrefixParsed;
                if (failed(m)) {
                    continue;
                }
            }
            if (m == null) {
                // On failure the first word is split at an inner colon and the scan restarts from
                // index 0; otherwise, with prefix optimization on, extension stops unless the word
                // is "l".
                if (rewriteColon()) {
                    word = null;
                    sourceText = null;
                    i = -1;
                } else if (optimizePrefixes && !lastWord.equals("l")) {
                    break;
                }
            } else if (m == splitName) {
                word = word.substring(0, word.length() - 1);
                noSpace = true;
            } else {
                // Only the latest success is kept, so a longer candidate that imports replaces a
                // shorter one.
                bestWord = sourceText;
                bestI = i;
                bestM = m;
                // trimWord keeps a trailing ';' only when the text contains '&', so this stops at
                // such a name and drops the ';' from the hit text.
                if (name.endsWith(";")) {
                    if( bestWord.endsWith(";") ) {
                        bestWord = bestWord.substring(0, bestWord.length() - 1);
                    }
                    break;
                }
            }
        }

        // A molecule without atoms counts as no result.
        if (bestM != null && reject(bestM)) {
            bestWord = null;
        }

        if (bestWord == null) {
            // A rewrite that emits hits has already removed the first word from both queues.
            if (rewriteSeparators()) {
                return;
            }

            String previousWord = words.removeFirst();
            if (previousWord.equals("cyclic")) {
                ignoreNext = true;
            }
            addNonHit(previousWord);
            values.removeFirst();
        } else {
            int bestStart = 0;
            // A leading number such as "12a toluene" is dropped when the rest still imports; the
            // hit's value then comes from the second queued word.
            String fixed = removeSuspiciousNumber(bestWord);
            if (fixed != null) {
                Molecule m = importName(trimWord(fixed));
                if (m != null) {
                    bestM = m;
                    bestWord = fixed;
                    bestStart = 1;
                }
            }

            addHit(bestWord, trimWord(bestWord), bestM, values.get(bestStart));
            // Removes the bestI + 1 words that formed the hit; later words stay queued for the
            // next call.
            for (int i = 0; i <= bestI; i++) {
                words.removeFirst();
                values.removeFirst();
            }

        }
    }

    /**
     * Returns the text after leading digits, one optional letter and a space, otherwise null: "3
     * benzene" gives "benzene" and "12b x" gives "x", while "12", "a b" and "12bc x" give null.
     */
    private String removeSuspiciousNumber(String bestWord) {
        int end = 0;
        while (isDigit(bestWord.charAt(end))) {
            end++;
            if (end == bestWord.length()) {
                return null;
            }
        }
        if (end == 0) {
            return null;
        }
        if (Character.isLetter(bestWord.charAt(end))) {
            end++;
        }
        if (end == bestWord.length() || bestWord.charAt(end) != ' ') {
            return null;
        }
        return bestWord.substring(end + 1);
    }

    private boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    private boolean skipPathological() {
        if (skipListOfNumbers()) {
            return true;
        }
        return false;
    }

    /**
     * More than three leading all-digit words are dropped from the queue without being emitted as
     * hits or non-hits; three or fewer go through normal matching.
     */
    private boolean skipListOfNumbers() {
        int index = 0;
        while (index < words.size() && isNumber(words.get(index))) {
            index++;
        }
        if (index <= 3) {
            return false;
        }

        for (int i = 0; i < index; i++) {
            words.removeFirst();
            values.removeFirst();
        }
        return true;
    }

    private boolean isNumber(String word) {
        for (int i = word.length(); --i >= 0; ) {
            char c = word.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits a first word with an inner colon into three words, e.g. "a:b" at 5 becomes "a" at 5,
     * ":" at 6 and "b" at 7; a colon at either end leaves the word unchanged.
     */
    private boolean rewriteColon() {
        String word = words.get(0);
        int colon = word.indexOf(':');
        if (colon > 0 && colon != word.length() - 1) {
            String first = word.substring(0, colon);
            String second = word.substring(colon + 1);
            words.set(0, first);
            words.add(1, ":");
            words.add(2, second);
            int pos = (Integer) values.get(0);
            values.add(1, pos + first.length());
            values.add(2, pos + first.length() + 1);
            return true;
        }
        return false;
    }

    private static final Pattern separators = Pattern.compile("[-,]");
    private static final Molecule splitName;

    private boolean rewriteSeparators() {
        // Tried in the order comma, hyphen, brackets; the first that emits a hit wins.
        return rewriteSeparator(',') || rewriteSeparator('-') || rewriteBrackets();
    }

    /**
     * Queued words are never empty, so charAt is in range. For a word ending in ')' that contains
     * '(', the text between the first '(' and the final ')' is converted as a non-systematic name
     * and only that is emitted, at the word's position plus its offset; the rest of the word is
     * not emitted.
     */
    private boolean rewriteBrackets() {
        String word = words.get(0);
        int len = word.length();
        if (word.charAt(len - 1) != ')') {
            return false;
        }

        int start = word.indexOf('(');
        if (start == -1) {
            return false;
        }

        String subWord = word.substring(start + 1, len - 1);
        Molecule m = convertNonSystematicName(subWord);

        if (m == null) {
            return false;
        }
        int pos = (Integer) values.get(0);
        pos += start + 1;
        addHit(subWord, subWord, m, pos);

        words.removeFirst();
        values.removeFirst();
        return true;
    }

    /**
     * Only if every piece is a non-systematic name or all lowercase ASCII, each converting piece
     * is emitted as a hit at its own position, pieces before the first hit and failing pieces
     * after it become non-hits; if nothing converts it returns false and the word stays queued.
     */
    private boolean rewriteSeparator(char separator) {
        String word = words.get(0);
        if (word.indexOf(separator) == -1) {
            return false;
        }
        String[] parts = TextUtils.split(word, separator);
        boolean hasHit = false;
        int pos = (Integer) values.get(0);

        // Do not risk false splits, unless every part is a non-systematic name or a lowercase word.
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (!(isNonSystematicName(part) || lowercaseWord(part))) {
                return false;
            }
        }

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i > 0) {
                // Assumes one separator character between pieces: for "x,y,z" at 40 the pieces are
                // at 40, 42 and 44.
                pos += parts[i - 1].length() + 1;
            }
            Molecule m = convertNonSystematicName(part);
            if (m == null) {
                if (hasHit) {
                    addNonHit(part);
                }
            } else {
                if (!hasHit) {
                    for (int j = 0; j < i; j++) {
                        addNonHit(parts[j]);
                    }
                    hasHit = true;
                }
                m.setName(part); // Adding the name
                addHit(part, part, m, pos);
            }
        }
        if (hasHit) {
            words.remove(0);
            values.remove(0);
        }
        return hasHit;
    }

    private boolean isNonSystematicName(String name) {
        return convertNonSystematicName(name) != null;
    }

    /**
     * Sets systematic off on a clone, so the setting does not reach the shared options; empty
     * text, common words and parse errors give null.
     */
    private Molecule convertNonSystematicName(String name) {
        if (name.length() == 0) {
            return null;
        }
        if (isCommonLanguageWord(name, false)) {
            return null;
        }
        Options options = this.options.n2sOptions.clone();
        options.systematic = Boolean.FALSE;
        try {
            return N2S.importName(name, options, "");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * True for the empty string; any character outside a to z makes it false.
     */
    private boolean lowercaseWord(String word) {
        for (int i = word.length(); --i >= 0; ) {
            char c = word.charAt(i);
            if (c < 'a' || c > 'z') {
                return false;
            }
        }
        return true;
    }

    void debugResult(String name, Molecule m) {
        String res;
        if (m == null) {
            res = "[NULL]";
        } else if (m == splitName) {
            res = "[SPLIT]";
        } else {
            res = Util.getDictionarySmiles(m);
        }
        res += " " + ("Best prefix parsed: '" + bestPrefixParsed + "'\t") +
                ("Last Prefix parsed: '" + lastPrefixParsed + "'");
        dbg(name + " -> " + res);
    }

    boolean reject(Molecule m) {
        if (m.getAtomCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the full import path, including time limit, OCR correction and plural handling, so it
     * also updates optimizePrefixes and lastPrefixParsed; the split-name sentinel and atomless
     * molecules count as not converting.
     */
    public boolean wouldConvert(String s) {
        Molecule m = importName(s);
        if (m == null) {
            return false;
        }
        if (m == splitName) {
            return false;
        }
        if (reject(m)) {
            return false;
        }

        return true;
    }

    Molecule importName(String s) {
        Molecule res = importRawName(s);
        // A failed word ending in 's' is retried once without it unless it is a common word or
        // ends in "leads" or "ss": "benzenes" tries "benzene", "glass" is not retried.
        if (acceptPlurals && res == null && s.length() > 0 && s.charAt(s.length() - 1) == 's') {
            // Try the singular form, unless the word is a common word or ends in "leads"
            if (!isCommonLanguageWord(s, false) && !s.endsWith("leads")) {
                String s2 = s.substring(0, s.length() - 1);
                if (!s2.endsWith("s")) {
                    res = importRawName(s2);
                }
            }
        }
        return res;
    }

    public void acceptElements(boolean on) {
        // These two setters change the shared parser options, so every later import by this
        // extractor is affected.
        options.n2sOptions.convertElements = on;
    }

    public void acceptIons(boolean on) {
        options.n2sOptions.convertIons = on;
    }

    public void acceptGenericNames(boolean on) {
        // Passed to the common-word blacklist, so it changes which words are rejected before any
        // parse.
        acceptGenericNames = on;
    }

    private boolean acceptGenericNames = false;
    private boolean acceptPlurals = true;

    public void acceptPlurals(boolean on) {
        acceptPlurals = on;
    }

    /**
     * InChI (when enabled and the text starts with "InChI="), SMILES accepted by recognizeSmiles
     * and CAS numbers (when enabled) are tried in that order and each returns directly, named and
     * tagged with a "type" property; a format error gives null. Other text goes to the name parser
     * with up to three OCR passes.
     */
    final Molecule importRawNameNoTimeout(String name) {
        try {
            if( options.enableInChI && name.startsWith("InChI=")) {
                Molecule res = MolImporter.importMol(name, "inchi");
                if( res != null ) {
                    res.setName(name);
                    res.properties().setString("type", "InChI");
                }
                return res;
            }
            if( recognizeSmiles(name) ) {
                Molecule res = MolImporter.importMol(name, "smiles");
                if( res != null ) {
                    res.setName(name);
                    res.properties().setString("type", "smiles");
                }
                return res;
            }
            if( options.isCASEnabled() && CASNumberConverter.isCASNumber(name) ) {
                Molecule res = CASNumberConverter.convertCasNumber(name);
                if( res != null ) {
                    res.setName(name);
                    res.properties().setString("type", "CAS#");
                }
                return res;
            }
        }
        catch( MolFormatException e ) {
            return null;
        }

        // Pass one runs before the first parse; passes two and three run only while the result is
        // still null, each starting from the text the previous pass produced.
        if( correctOCRerrors ) {
            String correctedName = OcrCorrector.correctOCRerrors(name);
            if( !name.equals(correctedName) ) dbg("\tCorrected name pass 1: " + correctedName);
            name = correctedName;
        }

        Molecule res = importRawNameNoTimeoutNoCorrect(name);

        if( failed(res) && correctOCRerrors ) {
            String correctedName = OcrCorrector.correctOCRerrorsStage2(name);
            if( !name.equals(correctedName) ) {
                dbg("\tCorrected name pass 2: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoTimeoutNoCorrect(name));
            }
        }

        if( failed(res) && correctOCRerrors ) {
            String correctedName = OcrCorrector.correctOCRerrorsStage3(name);
            if( !name.equals(correctedName) ) {
                dbg("\tCorrected name pass 3: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoTimeoutNoCorrect(name));
            }
        }
        return res;
    }

    /**
     * Needs at least five characters from a limited set, no 'H' outside brackets, no leading
     * digit, no ')' or ']' before a letter or '*' since the last opening bracket, and half the
     * characters typical SMILES symbols.
     */
    private boolean recognizeSmiles(String name) {
        if( !options.enableSmiles ) return false;
        int len = name.length();
        if( len < 5 ) return false;
        boolean aromatic = false;
        boolean ring = false;
        boolean waitingForSymbol = false;
        boolean insideSquareBrackets = false;
        int usualSmilesChars = 0;
        int letters = 0;
        int carbon = 0;
        for( int i = 0; i < len; ++i ) {
            char c = name.charAt(i);
            char upper = Character.toUpperCase(c);
            // C, N, O and H in either case count as typical, as do + - = @ and the four brackets;
            // '*' and '.' are allowed but not counted.
            if( upper == 'C' || upper == 'N' || upper == 'O' || upper == 'H' )
                usualSmilesChars++;
            if( upper == 'C' ) carbon++;
            if( c == 'H' && !insideSquareBrackets )
                return false; // explicit hydrogens only appear inside brackets
            if( c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' )
                letters++;
            if( c >= 'a' && c <= 'z' ) {
                aromatic = true;
                waitingForSymbol = false;
            }
            else if( c >= 'A' && c <= 'Z' ) {
                waitingForSymbol = false;
                // An uppercase letter followed by a lowercase one is read as one symbol, so the
                // lowercase letter is neither counted nor marks the text aromatic.
                if( i+1 < len ) {
                    char next = name.charAt(i+1);
                    if( 'a' <= next && next <= 'z' ) {
                        ++i; // two-letter element symbol
                    }
                }
            }
            else if( c >= '1' && c <= '9' ) {
                if( i == 0 ) return false;
                ring = true;
            }
            else {
                switch( c ) {
                case '+':
                case '-':
                case '=':
                case '@':
                    usualSmilesChars++;
                    break;
                case '*':
                    waitingForSymbol = false;
                    break;
                case '.':
                    break;
                case '(':
                    usualSmilesChars++;
                    waitingForSymbol = true;
                    break;
                case ')':
                    if( waitingForSymbol ) return false;
                    usualSmilesChars++;
                    break;
                case '[':
                    usualSmilesChars++;
                    waitingForSymbol = true;
                    insideSquareBrackets = true;
                    break;
                case ']':
                    insideSquareBrackets = false;
                    if( waitingForSymbol ) return false;
                    usualSmilesChars++;
                    break;
                // Any other character, such as '0', '#', '/' or a space, rejects the text.
                default:
                    return false;
                }
            }
        }
        // Example: "benzene" has only two typical characters, the two n's, and 2*2 < 7 rejects it.
        if( usualSmilesChars*2 < len ) return false;
        // words made only of letters with few carbons are unlikely to be SMILES
        if( letters == len && carbon < len/3 ) return false;
        // Lowercase aromatic letters are accepted only with a ring digit: "c1ccccc1" passes,
        // "cccccc" does not, and "CCCCO" passes with no lowercase letters.
        return ring || !aromatic;
    }

    private boolean failed(Molecule m) {
        // Only null counts as failure; the split-name sentinel does not.
        return m == null;
    }

    /**
     * Returns the new result when it is non-null, otherwise the earlier one.
     */
    private Molecule improve(Molecule previous, Molecule current) {
        if( !failed(current) ) return current;
        if( current == null ) return previous;
        return current;
    }

    /**
     * Reports parse progress to prefixParsed: the whole name on success, the parsed part on prefix
     * and unknown-token errors. An unknown token followed by a trailing '-' returns the splitName
     * sentinel so process can join the next word.
     */
    private Molecule importRawNameNoTimeoutNoCorrect(String name) {
        if( isCommonLanguageWord(name, false) ) return null;
        try {
            calls++;

            try {
                Molecule res = N2S.importName(name, options.n2sOptions, "");
                // An ambiguous result is hidden when the second or next-to-last character is a
                // space, or the name starts with one character, '-' and a space; with a space
                // next-to-last the name still counts as parsed progress.
                if( res != null && res.properties().get("Ambiguous") != null &&
                    (name.charAt(1) == ' ' || name.charAt(name.length()-2) == ' ' || name.charAt(1) == '-' && name.charAt(2) == ' ') ) {
                    if( logger.isLoggable(Level.FINE) ) {
                        logger.fine("Hiding bogus hit: " + name);
                    }
                    res = null;
                    if( name.charAt(name.length()-2) == ' ' ) prefixParsed(name);
                }
                if( !failed(res) ) prefixParsed(name);
                return res;
            } finally {
                // Runs even when parsing throws, so optimizePrefixes follows the parser's latest
                // state.
                optimizePrefixes = N2S.getState().optimizingPrefixes;
            }
        } catch (NamePrefixException e) {
            prefixParsed(e.getParsed());
            return null;
        } catch (NameFormatException.FilteredCase e) {
            // A filtered name counts as fully parsed progress but yields no molecule.
            prefixParsed(name);
            return null;
        } catch (UnknownTokenException e) {
            prefixParsed(e.getPrefix());
            if (name.endsWith(e.getUnknownToken() + "-")) {
                return splitName;
            }
            return null;
        } catch (beldetia.naming.n2s.UnknownTokenException e) {
            prefixParsed(e.getPrefix());
            if (name.endsWith(e.getUnknownToken() + "-")) {
                return splitName;
            }
            return null;
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Keeps the longest prefix since lastPrefixParsed was reset, ignoring null and the words a,
     * an, in, o, one and the, so they never count as progress.
     */
    private void prefixParsed(String prefix) {
        if( prefix == null ) return;
        if (prefix.equals("a") || prefix.equals("an") || prefix.equals("in") || prefix.equals("o") ||
                prefix.equals("one") || prefix.equals("the")) {
            return;
        }
        if (lastPrefixParsed == null || prefix.length() > lastPrefixParsed.length()) {
            lastPrefixParsed = prefix;
            dbg("\tPrefixParsed=" + prefix);
        }
    }

    /**
     * Accumulated by importRawNameTimed across all instances.
     */
    static long totalTime = 0;
    static boolean cold = true;

    /**
     * Times one import, adds it to totalTime and prints both to standard error.
     */
    Molecule importRawNameTimed(String name) {
        long start = System.currentTimeMillis();
        Molecule res = importRawName(name);
        long end = System.currentTimeMillis();
        long time = end - start;
        totalTime += time;
        System.err.println(time + "ms\t" + "importing: " + name + "\t total: " + totalTime + "ms");
        return res;
    }

    private Molecule importRawName(String name) {
        // With a timeout the import runs inside TimeLimitedTask through ExtractorClosure; a
        // RuntimeException the closure caught is rethrown here, while other caught exceptions are
        // not.
        if (timeout != 0) {
            Exception[] thrown = new Exception[1];
            Molecule res = (Molecule) TimeLimitedTask.run(new ExtractorClosure(this, name, thrown), timeout);
            if (thrown[0] instanceof RuntimeException) {
                throw (RuntimeException) thrown[0];
            }
            return res;
        }
        return importRawNameNoTimeout(name);
    }

    /**
     * Strips trailing ',', '.', '?', '!', ':' and characters up to space; for text longer than two
     * characters removes one enclosing pair and recurses, or else one unmatched outer bracket;
     * then a trailing ';' unless the text has '&'. Example: "(benzene)," becomes "benzene", and
     * "phenyl)" becomes "phenyl".
     */
    public static String trimWord(String s) {
        while (s.length() > 0) {
            char c = s.charAt(s.length() - 1);
            if (!((c == ',') || (c == '.') || (c == '?') || (c == '!') || (c == ':') || (c == '\n') || (c <= ' '))) {
                break;
            }
            s = s.substring(0, s.length() - 1);
        }
        if (s.length() > 2) {
            char c = s.charAt(0);
            char d = s.charAt(s.length() - 1);
            if (pair(c, d)) {
                return trimWord(s.substring(1, s.length() - 1).trim());
            }
            if (d == ')' && s.indexOf('(') == -1) {
                s = s.substring(0, s.length() - 1).trim();
            } else if (d == ']' && s.indexOf('[') == -1) {
                s = s.substring(0, s.length() - 1).trim();
            } else if (c == '(' && s.indexOf(')') == -1) {
                s = s.substring(1).trim();
            } else if (c == '[' && s.indexOf(']') == -1) {
                s = s.substring(1).trim();
            }
        }
        // Text with "&" keeps its semicolon so HTML entities such as "&amp;" stay whole.
        if (s.endsWith(";") && s.indexOf('&') == -1) {
            s = s.substring(0, s.length() - 1);
        }

        return s.trim();
    }

    /**
     * Enclosing pairs: parentheses, two identical straight quotes, or the Unicode left and right
     * double quotation marks.
     */
    static boolean pair(char c, char d) {
        if (c == '(' && d == ')') {
            return true;
        }
        if (c == d && (c == '\'' || c == '"')) {
            return true;
        }
        if (c == 0x201c && d == 0x201d) {
            return true;
        }
        return false;
    }

    static {
        // splitName is a sentinel compared by identity and never emitted; with three atoms, reject
        // does not count it as empty.
        splitName = new Molecule();
        splitName.add(new MolAtom(0));
        splitName.add(new MolAtom(0));
        splitName.add(new MolAtom(0));
    }

    private static final Logger logger = LoggingUtil.getLogger(Extractor.class);

    /**
     * Runs extraction on one fixed name with debug output, no time limit and OCR correction
     * enabled.
     */
    public static void main(String[] args) throws IOException {
        final String name = "Indanyl";
        Extractor x = new Extractor(0, false, true, new D2S.Options());
        x.dbg = true;

        x.extract(new StringReader(name));
    }

    /**
     * Standardizes the word first unless it is already standardized.
     */
    public boolean isCommonLanguageWord(String word, boolean alreadyStandardized) {
        if (!alreadyStandardized) {
            word = Standardize.get(word);
        }
        // The blacklist decision also depends on acceptGenericNames and the acronym option.
        return Blacklist.isCommonLanguageWord(word, acceptGenericNames, options.enableAcronyms);
    }

}

package beldetia.naming.n2s;

import org.apache.commons.text.StringEscapeUtils;

public final class Standardize {

    /**
     * Typographic dashes and the minus sign, all read as '-'.
     */
    static final String DASHES = "\u2010\u2011\u2012\u2013\u2014\u2212";

    private Standardize() {
    }

    /**
     * The form the dictionaries use: lower case, with typographic dashes and quotes made ASCII.
     */
    public static String get(String word) {
        StringBuilder sb = new StringBuilder(word.length());
        for (char c : word.toLowerCase().toCharArray()) {
            if (DASHES.indexOf(c) >= 0) {
                c = '-';
            } else if ("\u2018\u2019\u201a\u2032".indexOf(c) >= 0) {
                c = '\'';
            } else if ("\u201c\u201d\u201e\u2033".indexOf(c) >= 0) {
                c = '"';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The text with its HTML entities decoded: "&amp;alpha;" gives "\u03b1".
     */
    public static String decodeHTML(String text) {
        // Entities it does not know stay as they are.
        return StringEscapeUtils.unescapeHtml4(text);
    }
}

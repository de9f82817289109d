/*
 * Tells whether an HTML element name is in a fixed set of block elements, ignoring case, so "P"
 * gives true. A null name, or any other name such as "span", gives false.
 */
package beldetia.naming.document;

import java.util.Set;

public final class HTMLWordReader {

    /**
     * Block elements: a name never runs across their boundaries.
     */
    private static final Set<String> blocks = Set.of("p", "div", "br", "h1", "h2", "h3", "h4", "h5",
            "h6", "li", "ul", "ol", "dl", "dt", "dd", "table", "td", "th", "tr", "title", "blockquote",
            "pre", "hr", "address", "body", "head");

    private HTMLWordReader() {
    }

    public static boolean breaksSentences(String element) {
        return element != null && blocks.contains(element.toLowerCase());
    }
}

/*
 * Adds a character offset query to the SAX Locator interface.
 */
package beldetia.naming.document;

import org.xml.sax.Locator;

public interface ExtendedLocator extends Locator {
    int getCharacterOffset();
}

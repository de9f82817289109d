/*
 * Strips markup from an XML stream and passes the remaining text to a SAX handler in chunks of at
 * most MAX characters, serving as its own locator. parse registers itself as the locator, then
 * process skips everything from '<' to the next '>' and flushes buffered text when a tag starts,
 * the buffer fills or input ends. getCharacterOffset reports the running count of characters read.
 * At each flush that count is one past the chunk, so TikaParser gets the chunk's 1-based start by
 * subtracting the chunk length.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TrivialXMLParser extends AbstractParser implements ExtendedLocator {
    private static final Set<MediaType> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(MediaType.application("xml"))));

    private static final int MAX = 1024;

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
        // Set before startDocument so TikaParser sees an ExtendedLocator and uses character
        // offsets rather than line and column.
        handler.setDocumentLocator(this);

        handler.startDocument();
        process(stream, handler);
        handler.endDocument();
    }

    private void process(InputStream stream, ContentHandler handler) throws IOException, SAXException {
        XmlReader reader = new XmlReader(stream);
        int ch;
        // Reset per call but held in fields because getCharacterOffset reads position during
        // handler callbacks, so one instance should parse one stream at a time.
        position = 0;
        length = 0;
        while ((ch = reader.read()) != -1) {
            position++;
            if (ch == '<') {
                // Flushing here, after '<' was counted, keeps the offset one past the text: for
                // "ab<" position is 3 and 3 - 2 = 1 is where 'a' sits.
                if (length > 0) {
                    handler.characters(text, 0, length);
                    length = 0;
                }
                // Skip the markup up to the closing '>' (or the end of input)
                do {
                    ch = reader.read();
                    position++;
                }
                while (ch != '>' && ch != -1);

                continue;
            }

            // position already counts the character not yet stored, so this flush also reports one
            // past the chunk.
            if (length == MAX) {
                handler.characters(text, 0, length);
                length = 0;
            }
            text[length++] = (char) ch;
        }
        // Text after the last tag is flushed too; the end of input counts as one more character,
        // as a '<' does, so the offset stays one past the chunk.
        if (length > 0) {
            position++;
            handler.characters(text, 0, length);
        }
    }

    private char[] text = new char[MAX];

    private int length = 0;

    private int position = 0;

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return null;
    }

    /**
     * No line or column is tracked; callers use getCharacterOffset instead.
     */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }

    public int getCharacterOffset() {
        return position;
    }
}

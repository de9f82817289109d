package beldetia.naming.document;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * The parser of Word documents (application/msword, registered in d2s-tika-config.xml): it parses
 * with {@link SafeWordExtractor}, so an embedded object that fails leaves the rest of the document.
 */
public class WordParser extends OfficeParser {

    /**
     * Does not call super, so every document reaching this hook is extracted by SafeWordExtractor
     * alone.
     */
    @Override
    protected void parse(DirectoryNode root, ParseContext context, Metadata metadata, XHTMLContentHandler xhtml)
            throws IOException, SAXException, TikaException {
        new SafeWordExtractor(context).parse(root, xhtml);
    }
}

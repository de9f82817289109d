package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.XmlStreamReader;

/**
 * Reads XML text in the encoding its declaration (or byte order mark) gives, UTF-8 by default.
 */
public class XmlReader extends XmlStreamReader {

    /**
     * Encoding detection happens here, so a bad declaration fails construction.
     */
    public XmlReader(InputStream in) throws IOException {
        super(in);
    }
}

package beldetia.formats;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A structure or document stream that knows where it comes from and how its text is encoded.
 */
public class MolInputStream extends FilterInputStream {

    /**
     * Both may be null. They are stored as given and do not change what is read.
     */
    private final String path;
    private final Charset encoding;

    /**
     * @param path     the file the stream reads, or null
     * @param encoding the text encoding, or null when unknown
     */
    public MolInputStream(InputStream in, String path, Charset encoding) {
        // Reads pass through to the wrapped stream unchanged.
        super(in);
        this.path = path;
        this.encoding = encoding;
    }

    public String getPath() {
        return path;
    }

    public Charset getEncoding() {
        return encoding;
    }
}

package beldetia.naming.document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Text recognition of images and documents.
 */
public interface OCR {

    /**
     * A null from process(File) means a skipped kind of file, not an empty text.
     */
    boolean isAvailable();

    /**
     * The text of the document, or null for a kind of file that is not read.
     */
    String process(File document) throws IOException;

    String process(BufferedImage image) throws IOException;
}

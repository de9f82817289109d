package beldetia.naming.document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class PDF2XHTML {

    private PDF2XHTML() {
    }

    /**
     * Writes the image to a new temporary PNG file; the caller deletes it.
     */
    static File writeTemp(BufferedImage image) throws IOException {
        // The file already exists before the image is written.
        File file = File.createTempFile("BeldeTia-image", ".png");
        // ImageIO.write returns false when no writer fits the image. The empty temp file is then
        // deleted so that none is left behind.
        if (!ImageIO.write(image, "png", file)) {
            file.delete();
            throw new IOException("No PNG writer for the image");
        }
        return file;
    }
}

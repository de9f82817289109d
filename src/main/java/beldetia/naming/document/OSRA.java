package beldetia.naming.document;

import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads structure images with the osra program (Debian's osra package), found on the PATH.
 */
final class OSRA {

    private static final Logger logger = LoggingUtil.getLogger(OSRA.class);

    private OSRA() {
    }

    /**
     * Whether osra is installed. When it is required, its absence is logged as a warning.
     */
    static boolean isAvailable(boolean required) {
        // Only the PATH is searched; an unset PATH finds nothing.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "osra").canExecute()) {
                return true;
            }
        }
        // Logged even when not required, but then only at FINE.
        logger.log(required ? Level.WARNING : Level.FINE, "osra is not installed, structure images are not read");
        return false;
    }

    /**
     * Runs <code>osra -f sdf -p</code> on the image.
     *
     * @return the structures found as SDF text, with the field Confidence_estimate; null when
     *         none is found, or when osra fails and is not required
     * @throws IOException when osra fails and is required
     */
    static String process(File image, boolean required) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("osra", "-f", "sdf", "-p", image.getPath());
        // stderr is discarded so that osra cannot block on a full error pipe while stdout is being
        // read.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        // stdout is read to the end before waitFor. Waiting first could hang once osra fills the
        // output pipe.
        String sdf = new String(IO.readBytes(process.getInputStream()), IO.UTF8);
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // Stops osra so that it does not outlive the interrupted call.
            process.destroy();
            throw new IOException("Interrupted while running osra", e);
        }
        // On a non-zero exit, any output already produced is discarded.
        if (exit != 0) {
            if (required) {
                throw new IOException("osra failed with exit code " + exit + " on " + image);
            }
            logger.fine("osra failed with exit code " + exit + " on " + image);
            return null;
        }
        // Blank output means nothing was found.
        return sdf.isBlank() ? null : sdf;
    }
}

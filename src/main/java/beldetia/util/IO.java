/*
 * Static helpers over the standard library that read a stream to its end and write bytes to a
 * file, plus a UTF-8 charset constant that callers share.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class IO {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private IO() {
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void writeBytes(byte[] data, File file) throws IOException {
        // Files.write with no options creates the file or replaces what it held.
        Files.write(file.toPath(), data);
    }
}

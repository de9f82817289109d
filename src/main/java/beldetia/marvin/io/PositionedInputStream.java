package beldetia.marvin.io;

import java.io.IOException;

/**
 * A stream that tells how far it has been read.
 */
public interface PositionedInputStream {

    /**
     * The number of bytes read so far.
     */
    long getFilePointer();

    /**
     * The length of the whole input in bytes.
     */
    long length() throws IOException;
}

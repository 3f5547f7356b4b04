package app.dependency;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that can be read as a stream of bytes.
 */
public interface DataSource {

    /**
     * Opens the bytes for reading; the caller closes the stream.
     */
    InputStream openStream() throws IOException;
}

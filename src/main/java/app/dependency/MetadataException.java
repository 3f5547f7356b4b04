package app.dependency;

/**
 * A wrapper for providing location details to an exception that happened while reading the metadata of a file.
 */
public class MetadataException extends RuntimeException {
    private static final long serialVersionUID = 4126915392367021571L;

    public MetadataException(String path, Exception exception) {
        // The message names the path and the cause's message; the cause itself is kept for its
        // stack trace.
        super("Could not read metadata of " + path + ": " + exception.getMessage(), exception);
    }
}

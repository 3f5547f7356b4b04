package app.dependency;

/**
 * A wrapper for providing location details to an exception that happened while scanning.
 */
public class ScanException extends RuntimeException {
    private static final long serialVersionUID = -8536771755340814235L;

    public ScanException(String path, Exception exception) {
        // The message carries the path and the cause's message, and the cause is kept for its
        // stack trace.
        super("Could not scan " + path + ": " + exception.getMessage(), exception);
    }
}

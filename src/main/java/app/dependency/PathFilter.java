package app.dependency;

/**
 * Decides whether a path is part of a scan.
 */
public interface PathFilter {

    /**
     * EXCLUDED means a pattern rejected the path; NOT_INCLUDED means no include matched it.
     */
    enum Result {
        SELECTED,
        EXCLUDED,
        NOT_INCLUDED
    }

    Result evaluate(String path);

    /**
     * @return why a path may be left out, or null.
     */
    String getReason();
}

package app.dependency;

/**
 * The kinds of hashes computed for a file; all but CONTENT are for Java class files.
 */
public enum HashType {
    /**
     * CONTENT hashes the whole file. The NOPKG_ kinds hash the class with its packages stripped.
     */
    CONTENT,
    BYTECODE,
    SIGNATURE,
    TYPE,
    FIELD,
    METHOD,
    METHOD_SIGNATURE,
    NOPKG_BYTECODE,
    NOPKG_SIGNATURE,
    NOPKG_TYPE,
    NOPKG_FIELD,
    NOPKG_METHOD,
    NOPKG_METHOD_SIGNATURE
}

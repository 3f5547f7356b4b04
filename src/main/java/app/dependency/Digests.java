/*
 * Static helpers that hash with a named MessageDigest algorithm and render the bytes as lowercase
 * hex. digest hashes the UTF-8 bytes of a string.
 */
package app.dependency;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lowercase hex digests.
 */
public final class Digests {

    private Digests() {
    }

    public static String digest(String value, String algorithm) {
        return toHex(newDigest(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException, so callers
            // need no checked handling.
            throw new IllegalArgumentException(e);
        }
    }

    static String toHex(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The 0xf masks remove sign extension. Byte -1 shifts to -1, masks to 15 and prints
            // "f", giving "ff". forDigit in radix 16 yields lowercase letters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}

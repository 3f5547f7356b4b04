/*
 * Hashes strings with SHA-1 through Digests.digest, and hashes a path element by element, joining
 * the element hashes with ':'. Null and empty strings are returned unchanged, so an empty element
 * stays empty.
 */
package app.dependency;

import javax.inject.Named;

@Named
public class HashingService {
  private static final String SHA1_ALGORITHM = "SHA-1";

  public String hash(final String s) {
    if (s == null || s.isEmpty()) {
      return s;
    }
    return Digests.digest(s, SHA1_ALGORITHM);
  }

  public String hashPath(final String path) {
    if (path == null) return path;

    final StringBuilder builder = new StringBuilder(256);
    final String[] elements = TextUtils.split(path);
    for (int ii = 0; ii < elements.length; ii++) {
      if (ii > 0) {
        builder.append(':');
      }
      builder.append(this.hash(elements[ii]));
    }

    return builder.toString();
  }
}

/*
 * Checked exception for failed git operations, built from a message and, optionally, an underlying
 * cause.
 */
package com.telralix.nexus.git.utils.api;

public class GitException
    extends Exception
{
  private static final long serialVersionUID = 2471318904553920651L;

  public GitException(String message) {
    super(message);
  }

  public GitException(String message, Throwable cause) {
    super(message, cause);
  }
}

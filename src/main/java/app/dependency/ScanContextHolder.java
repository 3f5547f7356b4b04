/*
 * Mutable holder for a FileInfo; the no-argument constructor leaves it null until setContext is
 * called.
 */
package app.dependency;

public class ScanContextHolder {

  private FileInfo context;

  public ScanContextHolder() {

  }

  public ScanContextHolder(final FileInfo context) {
    this.setContext(context);
  }

  public FileInfo getContext() {
    return context;
  }

  public void setContext(final FileInfo context) {
    this.context = context;
  }
}

package app.dependency;

public class ScanContextHolder {

  private ScanContext context;

  public ScanContextHolder() {

  }

  public ScanContextHolder(final ScanContext context) {
    this.setContext(context);
  }

  public ScanContext getContext() {
    return context;
  }

  public void setContext(final ScanContext context) {
    this.context = context;
  }
}

/*
 * The root of one scan's output. It holds the configuration it was built with, a summary created
 * with it, the top-level results appended by addItem, and a third-party content flag. The summary
 * and the item list are handed out as live objects, so other code fills them in place; they are
 * never replaced.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan as a whole: its settings, its summary and its top-level results.
 */
public class FileInfo implements ResultList {

    private final ScanConfiguration configuration;
    /**
     * Created once per FileInfo, so every holder of this FileInfo sees the same summary.
     */
    private final ScanSummary summary = new ScanSummary();
    private final List<ScanResult> items = new ArrayList<>();
    private boolean hasThirdPartyScanContent;

    public FileInfo(ScanConfiguration configuration) {
        this.configuration = configuration;
    }

    public ScanConfiguration getConfiguration() {
        return configuration;
    }

    public ScanSummary getSummary() {
        return summary;
    }

    @Override
    public void addItem(ScanResult result) {
        this.items.add(result);
    }

    public List<ScanResult> getItems() {
        return items;
    }

    public boolean isHasThirdPartyScanContent() {
        return hasThirdPartyScanContent;
    }

    public void setHasThirdPartyScanContent(boolean hasThirdPartyScanContent) {
        this.hasThirdPartyScanContent = hasThirdPartyScanContent;
    }
}

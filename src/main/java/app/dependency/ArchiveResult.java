/*
 * A scan result that also collects results. addItem appends to a list this object owns, in call
 * order, and getItems returns that same live list. The proprietary flag is a plain setting with no
 * other effect here.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * An archive and the results inside it.
 */
public class ArchiveResult extends ScanResult implements ResultList {

    private final List<ScanResult> items = new ArrayList<>();
    private boolean proprietary;

    @Override
    public void addItem(ScanResult result) {
        this.items.add(result);
    }

    public List<ScanResult> getItems() {
        return items;
    }

    public boolean isProprietary() {
        return proprietary;
    }

    public void setProprietary(boolean proprietary) {
        this.proprietary = proprietary;
    }
}

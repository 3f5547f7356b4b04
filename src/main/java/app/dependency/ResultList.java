package app.dependency;

/**
 * Collects the results of a scan.
 */
public interface ResultList {

    /**
     * FileInfo takes the top-level results, and ArchiveResult takes what is inside an archive.
     */
    void addItem(ScanResult result);
}

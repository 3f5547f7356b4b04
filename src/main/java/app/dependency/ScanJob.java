/*
 * Describes one archive scan: the files to walk, each with optional inner and outer paths, an
 * output location used as the root for relative paths, and the result list that receives findings.
 * The setters return the job, so calls can be chained.
 */
package app.dependency;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ScanJob {

    static class ScanEntry {
        final File file;
        final String outerPath, innerPath;

        /**
         * With both paths null, ArchiveScanner derives the inner path from the output location.
         */
        public ScanEntry(File file) {
            this.file = file;
            this.outerPath = null;
            this.innerPath = null;
        }

        public ScanEntry(File file, String innerPath, String outerPath) {
            this.file = file;
            this.innerPath = innerPath;
            this.outerPath = outerPath;
        }
    }

    private List<ScanEntry> entries = new ArrayList<>();
    private File output;
    private ResultList resultList;
    private ScanSettings context;

    public ScanJob(ScanSettings context) {
        // Passing null entries starts the job with no files.
        this(context, context.getFileInfo(), null);
    }

    public ScanJob(ScanSettings context, Collection<? extends File> entries) {
        this(context, context.getFileInfo(), entries);
    }

    public ScanJob(ScanSettings context, ResultList resultList, Collection<? extends File> entries) {
        this.context = context;
        this.resultList = resultList;
        addFiles(entries);
    }

    List<ScanEntry> getEntries() {
        return entries;
    }

    public ScanJob addEntry(File file, String innerPath, String outerPath) {
        entries.add(new ScanEntry(file, innerPath, outerPath));
        return this;
    }

    public ScanJob addFiles(File...files) {
        return addFiles(Arrays.asList(files));
    }

    public ScanJob addFiles(Collection<? extends File> files) {
        if (files != null) {
            for (File file : files) {
                entries.add(new ScanEntry(file));
            }
        }
        return this;
    }

    public File getOutput() {
        return output;
    }

    public ScanJob setOutput(File destination) {
        output = destination;
        return this;
    }

    /**
     * Falls back to the context's file info when no result list has been set.
     */
    public ResultList getOptions() {
        return resultList != null ? resultList : context.getFileInfo();
    }

    public ScanJob setOptions(ResultList resultList) {
        this.resultList = resultList;
        return this;
    }

    public ScanSettings getContext() {
        return context;
    }
}

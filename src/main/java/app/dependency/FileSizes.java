package app.dependency;

import de.schlichtherle.truezip.file.TFile;

/**
 * Sizes of scanned files.
 */
public final class FileSizes {

    private FileSizes() {
    }

    /**
     * @return the size in bytes; for an archive, the size of the archive file itself.
     */
    public static long size(TFile file) {
        // Files that are not archives are measured as given.
        return ArchiveSupport.asPlainFile(file).length();
    }
}

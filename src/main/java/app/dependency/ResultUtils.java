package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Fills results with the metadata of their files and reports the outcome of scanning them.
 */
public final class ResultUtils {

    private ResultUtils() {
    }

    /**
     * Puts the hashes asked for into the result: the SHA-1 of the content as its sha1, the others under their type.
     */
    public static void applyMetadata(ScanResult result, TFile file, MetadataHelper helper, Set<HashType> hashTypes)
            throws IOException {
        // computeHashes returns only the types in hashTypes.
        for (Map.Entry<HashType, List<String>> hashes : helper.computeHashes(file, hashTypes).entrySet()) {
            if (hashes.getKey() == HashType.CONTENT) {
                // CONTENT always holds exactly one hash, the SHA-1 of the whole file.
                result.setSha1(hashes.getValue().get(0));
            } else {
                // Each list replaces any list put earlier for the same type.
                result.getHashes().put(hashes.getKey(), hashes.getValue());
            }
        }
    }

    /**
     * Warns that a file could not be scanned, counts it as inaccessible and records the message on its result.
     */
    public static void reportError(ScanStatistics statistics, Exception ex, ScanResult result, String path,
                                   Logger logger) {
        // Only the message goes to warn, while the stack trace is logged at debug.
        logger.warn("Could not scan {}: {}", path, ex.getMessage());
        logger.debug("Error details", ex);
        // The count is raised even when there is no result to mark.
        statistics.inaccessibleCount.incrementAndGet();
        if (result != null) {
            result.setError(ex.getMessage());
        }
    }

    /**
     * Reports that a directory or archive has been scanned, or warns where it could not be listed.
     */
    public static void reportDirectory(TFile dir, Logger logger, String path) {
        // list() returns null when the path is not a readable directory, so that case is warned
        // about.
        if (dir.list() == null) {
            logger.warn("Could not list the contents of {}", path);
        } else {
            logger.debug("Done scanning {}", path);
        }
    }
}

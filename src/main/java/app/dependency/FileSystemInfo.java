package app.dependency;

import java.io.File;
import java.io.IOException;

/**
 * Optional sink for the results of a scan, handed in by the library's caller through {@link ScanSettings}.
 */
public interface FileSystemInfo {

    /**
     * Every method may throw IOException, so any call to a sink can fail.
     */
    void recordArchive(ArchiveResult result, File archive) throws IOException;

    void forgetArchive(File archive) throws IOException;

    void submitResult(ScanResult result) throws IOException;

    void addRoot(ModuleItem module, File dir) throws IOException;

    void finish(File dir) throws IOException;
}

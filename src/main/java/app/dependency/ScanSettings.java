/*
 * Holds the file and file-system information of a scan, plus a mutable set of ignored names that
 * starts empty.
 */
package app.dependency;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {

    private FileInfo fileInfo;
    private FileSystemInfo fileSystem;
    private Set<String> ignored = new HashSet<>();

    public ScanSettings(FileInfo fileInfo, FileSystemInfo fileSystem) {
        this.fileInfo = fileInfo;
        this.fileSystem = fileSystem;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileSystemInfo getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(FileSystemInfo fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Returns the live set, so additions made through it change the settings; setIgnored swaps in
     * a different set.
     */
    public Set<String> getIgnored() {
        return ignored;
    }

    public void setIgnored(Set<String> ignored) {
        this.ignored = ignored;
    }

}

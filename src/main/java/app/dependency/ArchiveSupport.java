package app.dependency;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsDriverProvider;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.fs.sl.FsDriverLocator;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The archive types that a scan opens, and access to the content of scanned files.
 */
public final class ArchiveSupport {

    /**
     * The archive types; each one's lower-case name is the setting that lists its extensions, '|'-separated.
     */
    public enum ArchiveType {
        /**
         * ZIP also covers jar, war, ear and aar, which share its format.
         */
        ZIP("zip|jar|war|ear|aar"),
        TAR("tar"),
        TGZ("tar.gz|tgz"),
        TBZ2("tar.bz2|tbz2");

        private final String defaultExtensions;

        ArchiveType(String defaultExtensions) {
            this.defaultExtensions = defaultExtensions;
        }

        FsDriver newDriver() {
            // Every type not named here gets the bzip2 tar driver, so a new constant needs its own
            // case.
            switch (this) {
                case ZIP:
                    return new ZipDriver(IOPoolLocator.SINGLETON);
                case TAR:
                    return new TarDriver(IOPoolLocator.SINGLETON);
                case TGZ:
                    return new TarGZipDriver(IOPoolLocator.SINGLETON);
                default:
                    return new TarBZip2Driver(IOPoolLocator.SINGLETON);
            }
        }
    }

    /** The plain file system alone, so that no archive type is opened unless it is configured. */
    private static final FsDriverProvider FILE_ONLY = new FsDriverProvider() {
        @Override
        public Map<FsScheme, FsDriver> get() {
            // Only the "file" scheme is mapped, using the driver the global locator has for it.
            FsScheme file = FsScheme.create("file");
            return Collections.singletonMap(file, FsDriverLocator.SINGLETON.get().get(file));
        }
    };

    private ArchiveSupport() {
    }

    /**
     * Creates a detector that opens exactly the given extensions of each type.
     *
     * @param extensions the '|'-separated extensions of each type; null keeps the type's defaults, "" turns it off.
     * @param invalid    collects the extensions left out: each must be a letter, then letters, digits and dots.
     * @return the detector.
     */
    public static TArchiveDetector createDetector(Map<ArchiveType, String> extensions, Set<String> invalid) {
        List<Object[]> config = new ArrayList<>();
        for (ArchiveType type : ArchiveType.values()) {
            // A missing entry means the type's defaults apply.
            String configured = extensions.get(type);
            StringBuilder valid = new StringBuilder();
            // Pieces are split on '|' and trimmed, so "jar| war" gives "jar" and "war".
            for (String extension : (configured != null ? configured : type.defaultExtensions).split("\\|")) {
                extension = extension.trim();
                // An extension must start with a letter: "tar.gz" passes, while "7z" and ".zip"
                // are collected as invalid.
                if (extension.matches("\\p{Alpha}[\\p{Alnum}.]*")) {
                    // The kept extensions are joined with '|', for example "jar|war".
                    valid.append(valid.length() > 0 ? "|" : "").append(extension);
                } else if (!extension.isEmpty()) {
                    invalid.add(extension);
                }
            }
            // A type with no valid extension gets no driver, so its files are read as plain files.
            if (valid.length() > 0) {
                config.add(new Object[]{valid.toString(), type.newDriver()});
            }
        }
        // The configured extension-to-driver pairs are layered over the file-only provider.
        return new TArchiveDetector(FILE_ONLY, config.toArray(new Object[0][]));
    }

    public static InputStream openStream(TFile file) throws IOException {
        return new TFileInputStream(file);
    }

    /**
     * @return the file itself, or for an archive, the archive file as a plain file.
     */
    static TFile asPlainFile(TFile file) {
        // Rebuilding the path with the NULL detector makes TrueZIP treat the archive as a plain
        // file, not as a folder to enter.
        return file.isArchive() ? new TFile(file.getParentFile(), file.getName(), TArchiveDetector.NULL) : file;
    }
}

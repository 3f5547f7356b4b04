/*
 * Builds inputs on disk and runs scans for the scanner tests. write, zip and tar create parent
 * folders and lay out files or archives, the archive helpers taking alternating path and content
 * strings. scan turns key=value strings into Properties, wraps them in a ScanConfiguration and
 * FileInfo, runs ArchiveScanner.scanArchives over a ScanJob of the files, and returns that
 * FileInfo with the results it gathered. find then locates one result by path, descending into
 * archives.
 */
package app.dependency;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Makes files and archives for the tests and scans them as the README's example does.
 */
final class ScanFixture {

    /**
     * Only static helpers, so no instances are made.
     */
    private ScanFixture() {
    }

    static File write(File dir, String path, String content) throws IOException {
        return write(dir, path, content.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File dir, String path, byte[] content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** Writes a zip or jar of the given path and content pairs. */
    static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate path and content, so an odd count makes entries[i + 1] throw
            // ArrayIndexOutOfBoundsException after the earlier pairs are written.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Writes a tar, gzipped where asked, of the given path and content pairs. */
    static File tar(File file, boolean gzip, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream stream = new FileOutputStream(file);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(gzip ? new GZIPOutputStream(stream) : stream)) {
            for (int i = 0; i < entries.length; i += 2) {
                // The size is the UTF-8 byte count, not the character count ("é" counts 2),
                // because the tar header records the size before the bytes follow.
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
                entry.setSize(content.length);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** Scans the files with the given key=value settings, as the README's example does. */
    static FileInfo scan(List<File> files, String... settings) {
        Properties properties = new Properties();
        for (String setting : settings) {
            // The key is the text before the first '=' and the value is everything after it, so
            // "a=b=c" sets a to "b=c". A setting with no '=' makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        FileInfo fileInfo = new FileInfo(new ScanConfiguration(properties));
        ScanJob job = new ScanJob(new ScanSettings(fileInfo, null), files);
        new ArchiveScanner(new MetadataHelper(), new HashingService()).scanArchives(job);
        return fileInfo;
    }

    static FileInfo scan(File file, String... settings) {
        return scan(java.util.Collections.singletonList(file), settings);
    }

    /** @return the result with the path, searched through archives too, or null. */
    static ScanResult find(List<ScanResult> results, String path) {
        // Searches depth-first in list order: an item's own path is checked before its archive
        // contents, and the first match wins.
        for (ScanResult result : results) {
            if (path.equals(result.getPath())) {
                return result;
            }
            if (result instanceof ArchiveResult) {
                ScanResult inner = find(((ArchiveResult) result).getItems(), path);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}

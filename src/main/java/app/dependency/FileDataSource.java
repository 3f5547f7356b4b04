/*
 * A DataSource over a plain file. Each openStream call opens a new FileInputStream that the caller
 * must close, and a missing file fails only at that point.
 */
package app.dependency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file.
 */
public class FileDataSource implements DataSource {

    private final File file;

    public FileDataSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }
}

package app.dependency;

import java.io.File;
import java.nio.file.Path;

/**
 * Paths of files below a root.
 */
public final class FilePaths {

    private FilePaths() {
    }

    /**
     * @return the path of {@code file} below {@code root} with '/' separators, "" for the root itself, or null where
     * either is null or the file is not below the root.
     */
    public static String relativize(File file, File root) {
        if (file == null || root == null) {
            return null;
        }
        // Making both paths absolute and normalized lets "a/../b" compare equal to "b".
        Path rootPath = root.getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        // startsWith compares whole path elements, so /data/ab is not counted as below /data/a.
        if (!filePath.startsWith(rootPath)) {
            return null;
        }
        // For root /data and file /data/x/y.jar this gives "x/y.jar".
        return rootPath.relativize(filePath).toString().replace(File.separatorChar, '/');
    }
}

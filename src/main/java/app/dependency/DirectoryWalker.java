package app.dependency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes a file tree by walking through the file system and creating result objects.
 */
class DirectoryWalker {
    /**
     * One walker may handle several roots; this flag survives across scans, so the self-reference
     * warning appears at most once per walker instance.
     */
    private Logger logger = LoggerFactory.getLogger(DirectoryWalker.class);
    private boolean warnedSelfReference = false;

    /**
     * Runs the analysis for the given file tree and its subtrees.
     *
     * @param root the root directory of processing.
     * @throws IOException on errors doing the scan.
     */
    public void scan(File root, FileScanner fileVisitor) throws IOException {
        // A null visitor makes the whole scan a no-op, and a root that does not exist is skipped
        // without error.
        if (fileVisitor == null) {
            return;
        }
        if (root.exists()) {
            scanRecursive(root, fileVisitor, "");
        }
    }

    /**
     * Executes the recursive traversal of the directory structure.
     *
     * @param file     the file to be scanned.
     * @param visitor  the directory inspector to use.
     * @param basePath the base path within the file system of the file being processed.
     */
    private void scanRecursive(File file, FileScanner visitor, String basePath)
            throws IOException {
        if (file.isDirectory()) {
            // A null scanner means the subtree is skipped. leaveDirectory still runs in the
            // finally block, so every enterDirectory is paired with a leaveDirectory even when a
            // child throws.
            FileScanner inner = visitor.enterDirectory(file, basePath);
            try {
                if (inner != null) {
                    List<File> children = this.listChildren(file);
                    if (!children.isEmpty()) {
                        // Children of the root get bare names, and deeper ones get the parent path
                        // plus '/', e.g. "lib" and "a.jar" give "lib/a.jar".
                        String relativePath = basePath.length() > 0 ? basePath + '/' : "";
                        if (DockerManifests.hasManifest(children)) {
                            // Docker based image or layer
                            children = DockerManifests.manifestFilesOrAll(children);
                            inner = new WhiteoutFilter(inner);
                        }
                        for (File child : children) {
                            scanRecursive(child, inner, relativePath + child.getName());
                        }
                    }
                }
            } finally {
                visitor.leaveDirectory(file, basePath);
            }
        } else {
            visitor.visitFile(file, basePath);
        }
    }

    /**
     * An entry whose absolute path equals the directory's own would recurse forever, so it is
     * dropped. An unreadable or empty directory yields an empty list.
     */
    private List<File> listChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null && children.length > 0) {
            List<File> noSelfRefs = new ArrayList<>();
            for (File item : children) {
                // to protect ourselves from archive files that has themselves in the names
                if (!item.getAbsolutePath().equals(dir.getAbsolutePath())) {
                    noSelfRefs.add(item);
                } else if (!warnedSelfReference) {
                    logger.warn("Located self-reference while scanning {}.  Typically caused by archives containing " +
                                    "folders named C: or similar, some paths may be ignored.", item.getAbsolutePath
                            ());
                    warnedSelfReference = true;
                }
            }
            return noSelfRefs;
        }
        return Collections.emptyList();
    }
}

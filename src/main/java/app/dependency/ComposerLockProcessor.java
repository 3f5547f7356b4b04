/*
 * Reads a composer.lock file as UTF-8 JSON with Gson, removes each entry in its packages array
 * whose name the owning FileScanner does not include, and returns the result serialized back to
 * JSON. ComposerLock maps only the packages key, and each package maps only name and version, so
 * every other key in the file is absent from the output.
 */
package app.dependency;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Reads composer.lock and drops the packages that are not included.
 */
public class ComposerLockProcessor {
    private final Logger log;
    private final Gson gson = new Gson();

    private FileScanner context;
    /**
     * Uses the scanner's logger instead of creating its own.
     */
    public ComposerLockProcessor(FileScanner context) { this.context = context; this.log = context.logger;}

    public String process(TFile file) {
        log.debug("Processing composer file: {}", file.getAbsolutePath());
    	// Try-with-resources closes the archive-aware stream even when parsing fails, and any
    	// IOException is rethrown unchecked.
    	try (Reader r = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
            ComposerLock composerLock = gson.fromJson(r, ComposerLock.class);


            filterPackages(composerLock);

            return gson.toJson(composerLock);
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    private void filterPackages(ComposerLock composerLock) {
        if (composerLock.packages != null) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside a for-each loop would raise.
            for (Iterator<ComposerPackage> i = composerLock.packages.iterator(); i.hasNext(); ) {
                ComposerPackage pkg = i.next();
                if(!context.isIncluded(pkg.name)) {
                    log.debug("Not including component '{}'.", pkg.name);
                    i.remove();
                }
            }
        }
    }


    @SuppressWarnings("unused")
    public static final class ComposerLock {
        @SerializedName("packages")
        public List<ComposerPackage> packages;
    }

    @SuppressWarnings("unused")
    public static final class ComposerPackage {
        @SerializedName("name")
        public String name;

        @SerializedName("version")
        public String version;

        @Override
        public String toString() { return this.name + ":" + this.version; }
    }
}

/*
 * Reads an SBOM file whole as UTF-8 text and returns it unchanged, without parsing or filtering.
 * The stream is closed either way, and an IOException is rethrown unchecked.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class SbomProcessor {
    private final Logger log;

    public SbomProcessor(Logger log) {
        this.log = log;
    }

    public String process(TFile file) {
        log.debug("Processing sbom file: {}", file.getAbsolutePath());
    	try (InputStream r = new TFileInputStream(file)) {
            return IOUtils.toString(r, StandardCharsets.UTF_8);
        } catch (IOException e) { throw new RuntimeException(e); }
    }
}

package app.dependency;

import com.google.gson.Gson;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageJsonReader {
    private final Logger logger = LoggerFactory.getLogger(PackageJsonReader.class);

    /**
     * Reads package.json files, removes fields which are not necessary from the analysis perspective, such as devDependencies,
     * and creates a text result containing the dependency information.
     *
     * @param file the manifest file
     * @return String containing the manifest file as a text result
     */
    public String readPackageJson(TFile file) {
        logger.debug("Processing package.json file: {}", file.getAbsolutePath());
        // Round-trips the file through PackageJson, so the output holds only its four fields. Gson
        // skips null fields by default, so absent keys stay absent.
        try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
            final Gson gson = new Gson();
            return gson.toJson(gson.fromJson(reader, PackageJson.class));
        } catch (IOException ex) {
            // IOException is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
}

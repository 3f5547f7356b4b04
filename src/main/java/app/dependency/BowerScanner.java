/*
 * Rewrites a Bower-style JSON manifest so that only its exact-version, included dependencies
 * remain. scan parses the file with Gson, and ManifestReader turns each "dependencies" entry into
 * a BowerDependency. removeExcluded drops range versions and names the FileScanner does not
 * include. ManifestWriter then rebuilds a JSON object holding only "dependencies", which is
 * pretty-printed without HTML escaping, so other top-level keys of the file are not carried into
 * the output.
 */
package app.dependency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class BowerScanner {
  private static final Pattern leadingOperatorPattern = Pattern.compile("^(>|<|~|\\^)");
  private static final String versionPrefix = "=";

  private final Logger logger;
  private final FileScanner context;

  private final ManifestReader manifestReader = new ManifestReader();
  private final ManifestWriter manifestWriter = new ManifestWriter();

  private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
      .create();

  public BowerScanner(final FileScanner scanner) {
    this.context = scanner;
    this.logger = this.context.logger;
  }

  public String scan(final TFile file) {
    this.logger.debug("Processing bower file: {}", file.getAbsolutePath());
    try (final Reader bowerReader =
        new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      final JsonParser parser = new JsonParser();
      final BowerManifest manifest = this.manifestReader.read(parser.parse(bowerReader));
      // This emptiness check runs before filtering. A file without dependencies yields an empty
      // string, but a manifest whose dependencies are all removed later still yields
      // {"dependencies": {}}.
      if (manifest.dependencies == null || manifest.dependencies.size() <= 0) {
        return "";
      }

      this.removeExcluded(manifest);

      final JsonElement manifestNode = this.manifestWriter.write(manifest);
      return gson.toJson(manifestNode);
    } catch (final IOException e) {
      // Read and close failures are rethrown unchecked, so scan declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  private void removeExcluded(final BowerManifest manifest) {
    final Iterator<BowerDependency> depIt = manifest.dependencies.iterator();
    while (depIt.hasNext()) {
      final BowerDependency dep = depIt.next();
      // Versions starting with >, <, ~ or ^ are dropped before the inclusion check, so a version
      // such as "^1.0" is removed whatever its name.
      if (leadingOperatorPattern.matcher(dep.version).find()) {
        depIt.remove();
        continue;
      }

      if (!this.context.isIncluded(dep.name)) {
        this.logger.debug("Not including bower component '{}'.", dep.name);
        depIt.remove();
      }
    }
  }

  public static final class BowerManifest {
    public Set<BowerDependency> dependencies = new LinkedHashSet<>();
  }

  public static final class BowerDependency {
    public final String name;
    public final String version;
    public final boolean pinned;

    public BowerDependency(final String name, final String version, final boolean pinned) {
      this.name = name;
      this.version = version;
      this.pinned = pinned;
    }

    public String toString() {
      return this.name + ":" + this.version;
    }
  }

  public static class ManifestReader {
    public BowerManifest read(final JsonElement tree) {
      final BowerManifest manifest = new BowerManifest();

      final JsonElement depNode = tree.getAsJsonObject().get("dependencies");
      if (depNode != null) {
        final JsonObject depsNode = depNode.getAsJsonObject();
        // Gson's JsonObject keeps insertion order, so dependencies keep the file's order through
        // to the output.
        for (final String name : depsNode.keySet()) {
          final String versionName = depsNode.get(name).getAsString();

          // replaceFirst removes the first "=" wherever it occurs, while pinned records only a
          // leading one. For example, "=1.2.3" becomes version "1.2.3" and is pinned, while
          // ">=1.0" becomes ">1.0", is unpinned, and is later dropped by removeExcluded.
          manifest.dependencies.add(new BowerDependency(name, versionName.replaceFirst(versionPrefix,
                  ""), versionName.startsWith("=")));
        }
      }
      return manifest;
    }
  }

  public static class ManifestWriter {
    public JsonElement write(final BowerManifest manifest) {
      final JsonObject dependenciesNode = new JsonObject();
      for (final BowerDependency dependency : manifest.dependencies) {
        // A pinned dependency gets its "=" back, so "=1.2.3" in the file is written out unchanged.
        final String versionNode = dependency.pinned ? "=" + dependency.version : dependency.version;

        dependenciesNode.addProperty(dependency.name, versionNode);
      }

      final JsonObject manifestNode = new JsonObject();
      manifestNode.add("dependencies", dependenciesNode);

      return manifestNode;
    }
  }
}

/*
 * Runs one scan per manifest kind and checks both the content type the scanner assigns and the
 * exact text it keeps. JUnit builds one instance per table row through the constructor, then runs
 * the single test method on it. That method writes the manifest into a fresh folder, scans the
 * folder, looks the file up by its folder-relative path and compares both values. Across the rows,
 * comments, dev-only or metadata fields and entries matching the proprietary pattern vanish, and
 * some formats are rewritten into a plainer layout.
 */
package app.dependency;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.scan;
import static app.dependency.ScanFixture.write;
import static org.junit.Assert.assertEquals;

/**
 * Each kind of manifest, scanned in a folder with {@code proprietaryRegexes=acme}, is reduced to its dependencies.
 */
@RunWith(Parameterized.class)
public class ManifestScannerTest {

    /**
     * The name pattern "{0}" labels each run with its file name, e.g. "[Podfile.lock]". Some row
     * expectations: Gemfile.lock loses its "remote:" lines, the PLATFORMS section and the acme
     * spec, yet the indented "rack (= 2.0.1)" line beneath that spec stays. Yum output loses its
     * header lines, joins the wrapped noarch entry onto one line and drops the repository column.
     * bower.json comes back pretty-printed with only jquery, so bootstrap's "~4" is absent as well
     * as acme.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> manifests() {
        // More expectations: in requirements.txt the comment line and "acme-lib" go, "acme" leaves
        // the extras list "[async,acme]", and the space before ";" disappears. go.sum keeps one
        // line per module, dropping its "/go.mod" twin. The clair output loses "unapproved",
        // "severity" and the acme vulnerability. conda.txt drops the build string. CRAN keeps
        // ggplot2 although its library path contains "acme". The Podfile row drops "acmekit/Core"
        // too, so the pattern is not limited to whole names.
        return Arrays.asList(new Object[][]{
                {"requirements.txt", ContentType.PYTHON_REQUIREMENTS,
                        "# pinned\nrequests==2.0\nacme-lib>=1.0\nflask[async,acme]==2.0 ; python_version>\"3\" --no-binary :all:\n",
                        "requests==2.0\nflask[async]==2.0; python_version>\"3\" --no-binary :all:"},
                {"go.sum", ContentType.GO_MODULE,
                        "github.com/pkg/errors v0.9.1 h1:a\ngithub.com/pkg/errors v0.9.1/go.mod h1:b\ngithub.com/acme/x v1.0.0 h1:c\n",
                        "github.com/pkg/errors v0.9.1"},
                {"go.list", ContentType.GO_MODULE, "golang.org/x/text v0.3.0\n", "golang.org/x/text v0.3.0"},
                {"Gopkg.lock", ContentType.GO_MODULE, "[[projects]]\n  name = \"github.com/a/b\"\n  version = \"v1.0\"\n\n",
                        "github.com/a/b v1.0"},
                {"package.json", ContentType.JAVASCRIPT_PACKAGE_JSON,
                        "{\"name\":\"x\",\"version\":\"1.0\",\"devDependencies\":{\"a\":\"1\"},\"dependencies\":{\"lodash\":\"4.0.0\"}}",
                        "{\"name\":\"x\",\"version\":\"1.0\",\"dependencies\":{\"lodash\":\"4.0.0\"}}"},
                {"clair-scanner-output.json", ContentType.CLAIR_SCANNER,
                        "{\"image\":\"img\",\"unapproved\":[\"CVE-1\"],\"vulnerabilities\":[{\"featurename\":\"openssl\","
                                + "\"featureversion\":\"1.0\",\"namespace\":\"debian:9\",\"vulnerability\":\"CVE-1\",\"severity\":\"High\"},"
                                + "{\"featurename\":\"acme\",\"featureversion\":\"2\",\"namespace\":\"n\",\"vulnerability\":\"CVE-2\"}]}",
                        "{\"image\":\"img\",\"vulnerabilities\":[{\"featurename\":\"openssl\",\"featureversion\":\"1.0\","
                                + "\"namespace\":\"debian:9\",\"vulnerability\":\"CVE-1\"}]}"},
                {"bom.xml", ContentType.SBOM, "<bom/>", "<bom/>"},
                {"app-bom.xml", ContentType.SBOM, "<bom/>", "<bom/>"},
                {"conanfile.txt", ContentType.CONAN_FILE,
                        "[requires]\nzlib/1.2.11@conan/stable # comment\nacme/1.0\n[generators]\ncmake\n",
                        "[requires]\nzlib/1.2.11@conan/stable\n[generators]\ncmake\n"},
                {"conaninfo.txt", ContentType.CONAN_FILE, "[requires]\nboost/1.70.0\n[full_requires]\nzlib/1.2.11:abc\n",
                        "[requires]\nboost/1.70.0\n[full_requires]\nzlib/1.2.11:abc\n"},
                {"conanfile.py", ContentType.CONAN_FILE,
                        "class X(ConanFile):\n    requires = \"poco/1.9.4\", \"acme/2.0\"\n    build_requires = \"cmake/3.16\"\n",
                        "[requires]\npoco/1.9.4\n[build_requires]\ncmake/3.16\n"},
                {"composer.lock", ContentType.PHP_COMPOSER,
                        "{\"packages\":[{\"name\":\"monolog/monolog\",\"version\":\"1.0\"},{\"name\":\"acme/x\",\"version\":\"2\"}]}",
                        "{\"packages\":[{\"name\":\"monolog/monolog\",\"version\":\"1.0\"}]}"},
                {"Gemfile.lock", ContentType.RUBY_GEMS,
                        "GIT\n  remote: https://example.org/x.git\n  specs:\n    x (0.1)\n\n"
                                + "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.0.1)\n    acme (1.0)\n      rack (= 2.0.1)\n\n"
                                + "PLATFORMS\n  ruby\n",
                        "GIT\n  specs:\n    x (0.1)\n\nGEM\n  specs:\n    rack (2.0.1)\n      rack (= 2.0.1)\n\n"},
                {"Podfile.lock", ContentType.COCOA_PODS,
                        "PODS:\n  - Alamofire (4.0.0)\n  - Firebase/Core (5.0.0):\n    - FirebaseAnalytics (= 5.0.0)\n"
                                + "    - GoogleUtilities/Environment (< 8.0, >= 7.7)\n  - acmekit/Core (1.0)\n"
                                + "  - acme (1.0)\n\nDEPENDENCIES:\n  - Alamofire\n",
                        "PODS:\n  - Alamofire (4.0.0)\n  - Firebase/Core (5.0.0):\n    - FirebaseAnalytics (= 5.0.0)\n"
                                + "    - GoogleUtilities/Environment (< 8.0, >= 7.7)\n"},
                {"conda.txt", ContentType.CONDA_FILE, "# comment\nnumpy=1.16.0=py37_0\nacme=1.0=x\n", "numpy=1.16.0\n"},
                {"cran-installed.packages", ContentType.CRAN_PACKAGES_FILE,
                        "Package LibPath Version\n\"ggplot2\" \"/opt/acme/R\" \"3.0.0\"\n\"acme\" \"/usr/lib/R\" \"1.0\"\n",
                        "Package\tVersion\n\"ggplot2\"\t\"3.0.0\"\n"},
                {"Cargo.lock", ContentType.CARGO,
                        "[[package]]\nname = \"serde\"\nversion = \"1.0.0\"\nsource = \"x\"\n\n[[package]]\nname = \"acme\"\nversion = \"0.1\"\n",
                        "[[package]]\nname = \"serde\"\nversion = \"1.0.0\"\n\n"},
                {"alpine.txt", ContentType.ALPINE_FILE, "musl-1.1.24-r2\nacme-1.0\n", "musl-1.1.24-r2"},
                {"debian-packages.txt", ContentType.DEBIAN_FILE, "libc6 2.28-10\nacme 1.0\n", "libc6\t2.28-10\n"},
                {"drupal-components.csv", ContentType.DRUPAL_FILE, "Views (views),8.x-3.0\nAcme (acme),1.0\n",
                        "Views (views),8.x-3.0"},
                {"yum-packages.txt", ContentType.YUM_PACKAGE_FILE,
                        "Loaded plugins: fastestmirror\nInstalled Packages\nbash.x86_64   4.2.46-34.el7   @base\n"
                                + "python-backports-ssl_match_hostname.noarch\n       3.5.0.1-1.el7   @base\n"
                                + "openssl-libs.x86_64  1:1.0.2k-19.el7  @updates\nacme.noarch\n   1.0-1 @local\n",
                        "bash.x86_64 4.2.46-34.el7\npython-backports-ssl_match_hostname.noarch 3.5.0.1-1.el7\n"
                                + "openssl-libs.x86_64 1:1.0.2k-19.el7"},
                {"bower.json", ContentType.BOWER_FILE,
                        "{\"dependencies\":{\"jquery\":\"=3.0.0\",\"acme\":\"1.0\",\"bootstrap\":\"~4\"}}",
                        "{\n  \"dependencies\": {\n    \"jquery\": \"=3.0.0\"\n  }\n}"},
        });
    }

    /**
     * Each row's run gets its own empty root, deleted afterwards, so newFolder("m") never meets an
     * earlier row's folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final String name;
    private final ContentType type;
    private final String manifest;
    private final String expected;

    /**
     * The runner passes each row's four values in table order, so the row layout and this
     * parameter list must stay aligned.
     */
    public ManifestScannerTest(String name, ContentType type, String manifest, String expected) {
        this.name = name;
        this.type = type;
        this.manifest = manifest;
        this.expected = expected;
    }

    @Test
    public void manifestIsReducedToItsDependencies() throws Exception {
        File root = temp.newFolder("m");
        write(root, name, manifest);

        // The folder, not the file, is scanned, and the result is expected at "m/<name>", so
        // reported paths start with the scanned folder's own name. If nothing has that path, find
        // returns null and the next line fails with a NullPointerException rather than an
        // assertion message. The second setting turns on bower scanning, which the bower.json row
        // exercises.
        ScanResult result = find(scan(root, "proprietaryRegexes=acme", "bowerScanningEnabled=true").getItems(),
                "m/" + name);

        assertEquals(type, result.getContentType());
        // Content is compared as an exact string, trailing newline included: the go.sum row
        // expects none, while the conanfile.txt row expects one.
        assertEquals(expected, result.getContent());
    }
}

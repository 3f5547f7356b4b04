/*
 * Picks at most one manifest processor for a file, chosen by its exact, case-sensitive name, and
 * stores that processor's text output in the ScanResult with the matching ContentType. The checks
 * in scanFile form a single if-else chain, so the first matching name wins and later checks are
 * skipped. Most processors receive the FileScanner; SbomProcessor gets only its logger and
 * PackageJsonReader gets nothing. storeContent discards blank output, so in that case the result
 * keeps whatever it held before.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TFile;

import java.util.Arrays;
import java.util.List;

public class ManifestScanner {

    /**
     * Both of these names use the plain-text Conan source, while conanfile.py is routed separately
     * to the Python requires source.
     */
    private static final List<String> CONAN_FILE_NAMES = Arrays.asList("conanfile.txt", "conaninfo.txt");
    private final ScanOptions config;

    public ManifestScanner(ScanOptions config) {
        this.config = config;
    }

    /**
     * Leaves result untouched when no name matches. An exception thrown by a processor propagates
     * to the caller.
     */
    protected void scanFile(ScanResult result, TFile file, FileScanner fileScanner) {
        if (isRequirementsTxt(file)) {
            // Python-specific
            storeContent(result, new RequirementsProcessor(fileScanner).process(file), ContentType.PYTHON_REQUIREMENTS);
        } else if (isGoSum(file) || isGoList(file)) {
            // go.sum and go.list share the line-based reader. Gopkg.lock, checked next, uses its
            // own reader with the same processor and content type.
            storeContent(result, new GoSumProcessor(fileScanner, new LinesManifestReader()).generateManifest(file), ContentType.GO_MODULE);
        } else if (isGopkgLock(file)) {
            storeContent(result, new GoSumProcessor(fileScanner, new GopkgLockReader()).generateManifest(file), ContentType.GO_MODULE);
        } else if (isPackageJson(file)) {
            storeContent(result, new PackageJsonReader().readPackageJson(file), ContentType.JAVASCRIPT_PACKAGE_JSON);
        } else if (isClairScannerOutput(file)) {
            storeContent(result, new ClairScanner(fileScanner).scan(file), ContentType.CLAIR_SCANNER);
            // signal that there is third party scan content to work with
            fileScanner.getContext().getFileInfo().setHasThirdPartyScanContent(true);
        } else if (isSbomFile(file)) {
            storeContent(result, new SbomProcessor(fileScanner.logger).process(file), ContentType.SBOM);
            // signal that there is third party scan content to work with
            fileScanner.getContext().getFileInfo().setHasThirdPartyScanContent(true);
        } else if (isConanFile(file)) {
            storeContent(result, new ConanScanner(fileScanner, new ConanTxtSource()).scan(file), ContentType.CONAN_FILE);
        } else if (isConanPyFile(file)) {
            storeContent(result, new ConanScanner(fileScanner, new ConanPyRequiresSource()).scan(file), ContentType.CONAN_FILE);
        } else if (isComposerLock(file)) {
            storeContent(result, new ComposerLockProcessor(fileScanner).process(file), ContentType.PHP_COMPOSER);
        } else if (isGemfileLock(file)) {
            storeContent(result, new GemfileLockProcessor(fileScanner).process(file), ContentType.RUBY_GEMS);
        } else if (isPodfileLock(file)) {
            storeContent(result, new CocoapodsScanner(fileScanner).scan(file), ContentType.COCOA_PODS);
        } else if (isCondaFile(file)) {
            storeContent(result, new CondaScanner(fileScanner).scan(file), ContentType.CONDA_FILE);
        } else if (isCranPackagesFile(file)) {
            storeContent(result, new CranPackageParser(fileScanner).parse(file), ContentType.CRAN_PACKAGES_FILE);
        } else if (isCargoLock(file)) {
            storeContent(result, new CargoScanner(fileScanner).scan(file), ContentType.CARGO);
        } else if (isBowerFile(file) && config.bowerScanningEnabled) {
            storeContent(result, new BowerScanner(fileScanner).scan(file), ContentType.BOWER_FILE);
        } else if (isAlpineFile(file)) {
            storeContent(result, new AlpineScanner(fileScanner).scan(file), ContentType.ALPINE_FILE);
        } else if (isDebianPackagesFile(file)) {
            storeContent(result, new DebianStatusParser(fileScanner).parse(file), ContentType.DEBIAN_FILE);
        } else if (isDrupalComponentsFile(file)) {
            storeContent(result, new DrupalStatusParser(fileScanner).parse(file), ContentType.DRUPAL_FILE);
        } else if (isYumPackagesFile(file)) {
            storeContent(result, new YumProcessor(fileScanner).process(file), ContentType.YUM_PACKAGE_FILE);
        }
    }

    /**
     * Null, empty and whitespace-only content leave both the type and the content of result
     * unchanged. Otherwise both are overwritten together, so they always describe the same file.
     */
    private void storeContent(ScanResult result, String content, ContentType contentType) {
        // store the detected content, unless it's blank
        if (content != null && !content.trim().isEmpty()) {
            result.setContentType(contentType);
            result.setContent(content);
        }
    }

    private boolean isCranPackagesFile(final TFile file) {
        return "cran-installed.packages".equals(file.getName());
    }
    private boolean isCondaFile(TFile file) {
        return "conda.txt".equals(file.getName());
    }
    private boolean isPodfileLock(TFile file) {
        return "Podfile.lock".equals(file.getName());
    }
    private boolean isGemfileLock(TFile file) {
        return "Gemfile.lock".equals(file.getName());
    }
    private boolean isComposerLock(TFile file) {
        return "composer.lock".equals(file.getName());
    }
    private boolean isBowerFile(TFile file) {
        return "bower.json".equals(file.getName());
    }
    private boolean isConanFile(final TFile file) {
        return CONAN_FILE_NAMES.contains(file.getName());
    }
    private boolean isConanPyFile(TFile file) {
        return "conanfile.py".equals(file.getName());
    }
    private boolean isRequirementsTxt(TFile file) {
        return "requirements.txt".equals(file.getName());
    }
    private boolean isGoSum(TFile file) {
        return "go.sum".equals(file.getName());
    }
    private boolean isGoList(TFile file) {
        return "go.list".equals(file.getName());
    }
    private boolean isGopkgLock(TFile file) {
        return "Gopkg.lock".equals(file.getName());
    }
    private boolean isPackageJson(TFile file) {
        return "package.json".equals(file.getName());
    }
    private boolean isClairScannerOutput(TFile file) {
        return "clair-scanner-output.json".equals(file.getName());
    }
    private boolean isCargoLock(TFile file) {
        return "Cargo.lock".equals(file.getName());
    }
    private boolean isSbomFile(TFile file) {
        // String.matches needs the whole name to match. It accepts a name that starts with a
        // letter or digit and ends in -bom.xml, such as app-1.2-bom.xml, or the name bom.xml
        // itself. The (?i) flag makes the bom.xml part case-insensitive, so app-BOM.XML also
        // matches. A name like app_bom.xml fails, because the hyphen is required.
        return file.getName().matches("(^[a-zA-Z0-9][a-zA-Z0-9_.-]*-(?i)bom.xml(?i)$)|(^(?i)bom.xml(?i)$)");
    }
    private boolean isAlpineFile(final TFile file) {
        return "alpine.txt".equals(file.getName());
    }
    private boolean isDebianPackagesFile(final TFile file) {
        return "debian-packages.txt".equals(file.getName());
    }
    private boolean isDrupalComponentsFile(final TFile file) {
        return "drupal-components.csv".equals(file.getName());
    }
    private boolean isYumPackagesFile(final TFile file) {
        return "yum-packages.txt".equals(file.getName());
    }
}

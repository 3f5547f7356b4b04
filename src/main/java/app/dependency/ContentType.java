package app.dependency;

/**
 * The kinds of manifest whose dependencies are kept as the content of a result.
 */
public enum ContentType {
    /**
     * Names the kind of manifest that a result's content was read from.
     */
    PYTHON_REQUIREMENTS,
    GO_MODULE,
    JAVASCRIPT_PACKAGE_JSON,
    CLAIR_SCANNER,
    SBOM,
    CONAN_FILE,
    PHP_COMPOSER,
    RUBY_GEMS,
    COCOA_PODS,
    CONDA_FILE,
    CRAN_PACKAGES_FILE,
    CARGO,
    BOWER_FILE,
    ALPINE_FILE,
    DEBIAN_FILE,
    DRUPAL_FILE,
    YUM_PACKAGE_FILE
}

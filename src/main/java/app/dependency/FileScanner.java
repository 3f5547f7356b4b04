package app.dependency;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A file visitor that creates and collects {@link ScanResult}s while walking through the filesystem.
 */
class FileScanner {
    /**
     * Each entered directory or archive that changes the result list, a depth or the included flag
     * gets its own copy of this scanner. Options, statistics, the collector and the result sink
     * stay shared.
     */
    private static final Marker PATHS_MARKER = MarkerFactory.getDetachedMarker("PATHS");
    protected final Logger logger;
    private final MetadataHelper metadataHelper;
    private final HashingService idMapper;
    private final ScanOptions options;
    private final ScanStatistics statistics;
    protected final ResultList resultList;
    private final boolean included;
    protected final int prefixLength;
    private final int archiveDepth;
    private final int symlinkDepth;
    private final String basePath;
    private final String dependencyId;
    private final boolean useAbsolutePath;

    /** Collects archives that have already been processed so we can close them when we're done in this archive. */
    private final Map<File, Boolean> openedArchives = new HashMap<>();
    private final ManifestScanner collector;
    private final ScanSettings context;

    public FileScanner(ScanSettings context, ResultList resultList, String basePath, String dependencyId,
                       ScanStatistics statistics, MetadataHelper metadataHelper, HashingService idMapper,
                       Logger logger) {
        this(context, resultList, basePath, dependencyId, false, statistics, metadataHelper, idMapper, logger);
    }

    public FileScanner(ScanSettings context, ResultList resultList, String basePath, String dependencyId,
                       boolean useAbsolutePath, ScanStatistics statistics, MetadataHelper metadataHelper,
                       HashingService idMapper, Logger logger) {
        this(context, resultList, new ScanOptions(context.getFileInfo().getConfiguration()), basePath, dependencyId,
                useAbsolutePath, statistics, metadataHelper, idMapper, logger);
    }

    private FileScanner(ScanSettings context, ResultList resultList, ScanOptions options, String basePath,
                        String dependencyId, boolean useAbsolutePath, ScanStatistics statistics,
                        MetadataHelper metadataHelper, HashingService idMapper, Logger logger) {
        // A prefixLength of -1 means paths are resolved against basePath instead of having an
        // archive prefix stripped. Both depths start at 0. The root is included only if dirFilter
        // selects the empty path.
        this(
                context, resultList, -1, 0, 0,
                PathFilter.Result.SELECTED.equals(options.dirFilter.evaluate("")),
                basePath, dependencyId, useAbsolutePath, options, statistics, metadataHelper, idMapper,
                logger,
                new ManifestScanner(options));
    }

    protected FileScanner(FileScanner copy) {
        this(
                copy.context, copy.resultList, copy.prefixLength, copy.archiveDepth, copy.symlinkDepth, copy.included,
                copy.basePath, copy.dependencyId, copy.useAbsolutePath, copy.options, copy.statistics,
                copy.metadataHelper, copy.idMapper,
                copy.logger,
                copy.collector
        );
    }

    private FileScanner(ScanSettings context, ResultList resultList, int prefixLength, int archiveDepth,
                        int symlinkDepth, boolean included, String basePath, String dependencyId,
                        boolean useAbsolutePath, ScanOptions options, ScanStatistics statistics,
                        MetadataHelper metadataHelper, HashingService idMapper, Logger logger,
                        ManifestScanner collector) {
        this.context = context;
        this.resultList = resultList;
        this.prefixLength = prefixLength;
        this.archiveDepth = archiveDepth;
        this.symlinkDepth = symlinkDepth;
        this.included = included;
        this.basePath = basePath;
        this.dependencyId = dependencyId;
        this.useAbsolutePath = useAbsolutePath;
        this.options = options;
        this.statistics = statistics;
        this.metadataHelper = metadataHelper;
        this.idMapper = idMapper;
        this.logger = logger;
        this.collector = collector;
    }

    ScanSettings getContext() {
        return this.context;
    }

    /**
     * An empty or null side yields the other side unchanged, e.g. ("root", "a/b") gives "root/a/b"
     * and ("", "a/b") gives "a/b".
     */
    private String joinPath(String basePath, String relativePath) {
        if (basePath == null || basePath.isEmpty()) {
            return relativePath;
        }
        if (relativePath == null || relativePath.isEmpty()) {
            return basePath;
        }
        return basePath + '/' + relativePath;
    }

    private String resolvePath(String relativePath) {
        return joinPath(this.basePath, relativePath);
    }

    private String displayPath(File file, String relativePath) {
        if (this.useAbsolutePath) {
            return file.getAbsolutePath();
        }
        return resolvePath(relativePath);
    }

    private void reportError(File file, Exception ex, ScanResult result, String relativePath) {
        ResultUtils.reportError(this.statistics, ex, result, displayPath(file, relativePath), this.logger);
    }

    /**
     * Creates a new Result for a file that has been visited and collects it.
     *
     * @param file the visited file.
     * @throws IOException on errors submitting the result.
     */
    protected void visitFile(File file, String relativePath) throws IOException {
        ScanResult result = null;
        try {
            // The cast requires a TFile. Any other File fails with ClassCastException, which is
            // caught below and reported like other runtime errors.
            TFile tfile = (TFile) file;

            // An archive that reaches visitFile instead of enterDirectory could not be opened as
            // one, so it is scanned as a plain file.
            if (tfile.isArchive()) {
                this.logger.warn(
                        "Could not open {} as an archive. Will scan it as regular file.",
                        displayPath(tfile, relativePath)
                );
            }
            // Files named like an archive are opened once to check their structure. ScanException
            // is a RuntimeException, so the catch below reports it, and the finally block still
            // submits the partial ArchiveResult.
            if (tfile.getArchiveDetector().getScheme(tfile.getName()) != null &&
                        !PathFilter.Result.EXCLUDED.equals(this.options.dirFilter.evaluate(relativePath))) {
                try (InputStream ignored = new TFileInputStream(file)) {
                    // triggers an exception if this is an archive that is not structurally correct
                } catch (IOException e) {
                    statistics.errorCount.incrementAndGet();
                    // add the path to an archive result
                    result = new ArchiveResult();
                    if (this.options.archiveNameFilter.evaluate(resolvePath(relativePath)) == PathFilter.Result.SELECTED) {
                        setRelativePath(result, relativePath);
                    }
                    throw new ScanException(displayPath(tfile, relativePath), e);
                }
            }

            PathFilter.Result pathEvaluation;
            // included is recomputed from each directory's own path in enterDirectory, so a
            // selected directory below an unselected one includes its files again.
            if (this.included) {
                pathEvaluation = this.options.fileFilter.evaluate(relativePath);
            } else {
                // do not execute the field selection rules if no parent has been selected
                // the traversal of the file system will be dead at the level where the selection
                // has filtered out this part of the file tree
                pathEvaluation = PathFilter.Result.NOT_INCLUDED;
            }
            if (!PathFilter.Result.SELECTED.equals(pathEvaluation)) {
                this.logger.debug("Not visiting {}, {}", displayPath(tfile, relativePath), pathEvaluation);
                return;
            }
            this.logger.debug("Visiting {}", displayPath(tfile, relativePath));

            // Without details the file is still processed when hashing is on, so its hash is
            // recorded without its path.
            boolean includeDetails = this.isIncluded(relativePath);
            // We will scan only files that are selected by the filter. Internal files of skipped archives won't be
            // visited.
            // We also scan any files that we're digging into.
            if (!includeDetails && !options.hashFiles) {
                return;
            }
            // Collect the statistics
            statistics.fileCount.incrementAndGet();
            if (relativePath.endsWith(".class")) {
                statistics.classCount.incrementAndGet();
            }

            // read the metadata
            result = new ScanResult();
            if (injectFailure) {
                throw new RuntimeException("InsightFileVisitor.visitFile error on " + relativePath);
            }
            // Only a scanner that has not yet entered any directory or archive has archiveDepth 0,
            // so this marks a root that is itself a file.
            if (this.useAbsolutePath && this.archiveDepth <= 0) {
                // signify these are top-level paths
                result.setDependency(true);
                result.setId(this.dependencyId);
            }

            if (includeDetails) {
                setRelativePath(result, relativePath);
            } else {
                // Method called because a filter stopped us from adding the path
                // record why the filter stopped us for reporting
                result.setNoPathReason(this.options.resourceNameFilter.getReason());

                if (this.options.nameHashes) {
                    applyNameSha1(result, tfile);
                }
            }
            // get the file size value
            if (this.options.fileSizes) {
                applySize(result, tfile);
            }
            result.setLastModified(tfile.lastModified());
            if (this.options.hashFiles) {
                applyMetadata(result, tfile, relativePath);
            }

            // collect the potential result (if none of the filters stopped us)
            this.collector.scanFile(result, tfile, this.resetDepth());
        } catch (RuntimeException ex) {
            // Runtime failures are reported without stopping the walk. result is null if the
            // failure came before it was created.
            reportError(file, ex, result, relativePath);
        } finally {
            // Submits whatever result exists, including a partial one after an error. A null
            // result is skipped.
            submitResult(result);
        }
    }

    /**
     * Check if the respective file element below an archive will be added to the output.
     *
     * @param relativePath the path to test.
     * @return true if we have a low-level match for writing the file information.
     */
    protected boolean isIncluded(String relativePath) {
        // Both checks must pass. The name filter sees the output-relative path, and the
        // proprietary filter sees the full resolved path.
        if (this.options.resourceNameFilter.evaluate(toRelativePath(relativePath)) == PathFilter.Result.SELECTED) {
            // we have a name match in a field that goes into the output
            if (this.options.proprietaryFilter.evaluate(resolvePath(relativePath)) == PathFilter.Result.SELECTED) {
                // not blocked by a proprietary that cannot be scanned further
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and collects Results for the subtree of a Directory and decides if entering the subtree should be
     * skipped.
     *
     * @param dir the visited directory.
     * @return the scanner for the directory if entering the subtree should continue or null otherwise.
     * @throws IOException on errors when scanning a directory.
     */
    protected FileScanner enterDirectory(File dir, String relativePath) throws IOException {
        ArchiveResult archiveResult = null;
        try {
            PathFilter.Result pathEvaluation = this.options.dirFilter.evaluate(relativePath);
            boolean included = PathFilter.Result.SELECTED.equals(pathEvaluation);
            // The root is always entered. included was computed before this override, so the
            // root's own dirFilter result still governs whether its files are included.
            if (relativePath.isEmpty()) {
                pathEvaluation = PathFilter.Result.SELECTED;
            }
            // Only EXCLUDED stops the descent. NOT_INCLUDED directories are still walked so that
            // deeper selected paths can be reached.
            if (PathFilter.Result.EXCLUDED.equals(pathEvaluation)) {
                this.logger.debug("Not entering {}, {}", displayPath(dir, relativePath), pathEvaluation);
                return null;
            }
            TFile tFile = (TFile) dir;
            if (!tFile.isArchive() || PathFilter.Result.SELECTED.equals(pathEvaluation)) {
                this.logger.debug("Scanning {}...", displayPath(dir, relativePath));
            }

            ResultList nestedDir = this.resultList;
            int prefixLength = this.prefixLength;
            int archiveDepth = this.archiveDepth;
            int symlinkDepth = this.symlinkDepth;

            // Symlinked archives are counted as symlinks but do not raise symlinkDepth toward
            // maxSymlinkDepth.
            if (this.isSymlink(tFile, relativePath)) {
                // symlinked archives do not count toward the symlink depth
                this.logger.debug("Detected symlink {}", displayPath(dir, relativePath));
                if (!tFile.isArchive()) {
                    symlinkDepth++;
                }
                this.statistics.symlinkCount.incrementAndGet();
            }
            // With TArchiveDetector.NULL the path is seen as a plain file, so a directory that is
            // merely named like an archive is treated as a directory.
            TFile file = new TFile(tFile.getParentFile(), tFile.getName(), TArchiveDetector.NULL);
            if (!tFile.isArchive() || !file.isFile()) {
                // Directories inside an archive add neither to the directory count nor to
                // archiveDepth.
                if (tFile.getEnclArchive() == null) {
                    // Collect the statistics
                    statistics.directoryCount.incrementAndGet();
                    // enter the directory
                    archiveDepth++;
                }
            } else {
                // enter an archive
                archiveDepth++;

                // An archive that is not selected is still entered with a higher archiveDepth. It
                // produces no ArchiveResult and keeps the parent's result list and prefix.
                if (PathFilter.Result.SELECTED.equals(pathEvaluation)) {
                    this.logger.info(PATHS_MARKER, "Scanning {}...", displayPath(dir, relativePath));
                    this.statistics.archiveCount.incrementAndGet();

                    archiveResult = new ArchiveResult();
                    if (archiveDepth <= 1) {
                        // signify these are top-level paths
                        archiveResult.setDependency(this.useAbsolutePath);
                    }
                    if (this.dependencyId != null && archiveDepth <= 1) {
                        // set the package with the id as the name tied to this container
                        archiveResult.setId(this.dependencyId);
                    }

                    if (this.options.archiveNameFilter.evaluate(resolvePath(relativePath)) == PathFilter.Result.SELECTED) {
                        setRelativePath(archiveResult, relativePath);
                    } else if (this.options.nameHashes) {
                        applyNameSha1(archiveResult, tFile);
                    }
                    if (this.options.proprietaryFilter.evaluate(resolvePath(relativePath)) == PathFilter.Result.EXCLUDED) {
                        // mark the archive as proprietary in the result
                        archiveResult.setProprietary(true);
                    }
                    if (this.options.fileSizes) {
                        applySize(archiveResult, tFile);
                    }
                    archiveResult.setLastModified(tFile.lastModified());
                    // get the metadata if hashing files
                    if (this.options.hashFiles) {
                        applyMetadata(archiveResult, tFile, relativePath);
                        // This is the set of SHA-1s already seen. A repeated archive is submitted
                        // as a reference and not entered. It is never recorded, so leaveDirectory
                        // has nothing to forget for it.
                        Set<String> processed = this.context.getIgnored();
                        if (processed != null) {
                            if (processed.contains(archiveResult.getSha1())) {
                                this.logger.debug("Adding reference to file {} with a hash of {} that has already " +
                                                                "been scanned", archiveResult.getPath(),
                                                        archiveResult.getSha1());
                                // Send a result for consideration
                                submitResult(archiveResult);
                                return null;
                            }
                            processed.add(archiveResult.getSha1());
                        }
                    }
                    // create ID if possible
                    if (this.options.pomProperties) {
                        addMavenIds(archiveResult, tFile);
                    }
                    // Pass the archive result on to be recorded or submitted
                    recordArchive(archiveResult, dir);

                    nestedDir = archiveResult;
                    // The prefix covers the archive path plus '/'. For example, "lib/a.jar" gives
                    // 10, so the entry "lib/a.jar/META-INF/x" becomes "META-INF/x". An archive at
                    // the root gives 0.
                    prefixLength = !relativePath.isEmpty() ? relativePath.length() + 1 : 0;

                    // do not descend into jar files unless resource details are requested
                    if (relativePath.endsWith(".jar") && !options.resourceDetails) {
                        return null;
                    }
                }
            }
            // Depth limits are checked after the archive result is recorded, so an archive past
            // the limit still appears in the output while its contents do not.
            if (archiveDepth > this.options.maxDepth) {
                this.logger.info("Not recursing into {}, maximum scan depth reached", displayPath(dir, relativePath));
                return null;
            }
            if (symlinkDepth > this.options.maxSymlinkDepth) {
                this.logger.info("Not recursing into {}, maximum symlink depth reached", displayPath(dir, relativePath));
                return null;
            }

            // A new scanner is created only when some state differs. Otherwise this instance,
            // including its openedArchives map, is reused.
            if (nestedDir != this.resultList
                        || archiveDepth != this.archiveDepth
                        || symlinkDepth != this.symlinkDepth
                        || included != this.included) {
                return new FileScanner(this.context, nestedDir, prefixLength, archiveDepth, symlinkDepth, included,
                        this.basePath, this.dependencyId, this.useAbsolutePath, this.options, this.statistics,
                        this.metadataHelper, this.idMapper, this.logger, this.collector);
            } else {
                if (injectFailure) {
                    throw new RuntimeException("InsightFileVisitor.enterDirectory error on " + relativePath);
                }
                return this;
            }
        } catch (RuntimeException ex) {
            // After an error the walk continues into the children with this scanner's unchanged
            // state. archiveResult is null unless the failure came after it was created.
            reportError(dir, ex, archiveResult, relativePath);
            return this;
        }
    }

    /**
     * Releases the archive of the given directory, if it was recorded, and reports the directory.
     *
     * @param dir the directory whose subtree has been completely processed.
     * @throws IOException on errors when scanning a directory.
     */
    void leaveDirectory(File dir, String relativePath) throws IOException {
        this.forgetArchive(dir);
        ResultUtils.reportDirectory((TFile) dir, this.logger, displayPath(dir, relativePath));
    }

    /**
     * Test if the file or directory is a sym-link to another resource.
     *
     * @param file the file to test.
     * @return true if the file is a sym-link or false if a regular file or an inner archive.
     */
    private boolean isSymlink(TFile file, String relativePath) {
        if (file.getEnclArchive() != null) {
            // don't search for symlinks in inner archives
            return false;
        }
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            // Only the parent is canonicalized, so a link higher up the path does not count and
            // only a link in the last component is detected. A file with no parent is compared as
            // is.
            File inCanonicalParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        } catch (IOException io) {
            this.logger.warn(
                    "Failed to test {} for symlink: {}",
                    displayPath(file, relativePath),
                    io.getMessage()
            );
            this.logger.debug("Error details", io);
            return false;
        }
    }

    /**
     * Create the Maven IDs from a {@code pom.properties} IF it exists in a TrueZIP path.
     * Maven source or binary JAR has a specific path where the pom.properties files are stored: {@code
     * META-INF/maven/groupid/artifactid/pom.properties}.
     *
     * @param result the result object to populate with the analysis results.
     * @param dir    the directory containing the POM information file.
     */
    private void addMavenIds(ScanResult result, TFile dir) {
        // Every META-INF/maven/<group>/<artifact>/pom.properties adds one id, so a jar can carry
        // several. Missing keys default to empty strings.
        File[] groupIds = new TFile(dir, "META-INF/maven").listFiles();
        if (groupIds != null) {
            for (File groupId : groupIds) {
                File[] artifactIds = groupId.listFiles();
                if (artifactIds != null) {
                    for (File artifactId : artifactIds) {
                        TFile pomTarget = new TFile(artifactId, "pom.properties");
                        if (pomTarget.isFile()) {
                            try (InputStream in = new TFileInputStream(pomTarget)) {
                                Properties pomProperties = new Properties();
                                pomProperties.load(in);
                                TextUtils mavenId = TextUtils.maven(
                                        pomProperties.getProperty("groupId", ""),
                                        pomProperties.getProperty("artifactId", ""),
                                        pomProperties.getProperty("version", ""));
                                if (this.options.anonymizeArtifactIds) {
                                    mavenId.setId(this.idMapper.hashPath(mavenId.getId()));
                                }
                                result.addId(mavenId);
                            } catch (IOException e) {
                                this.logger.warn("Failed to read {}: {}", pomTarget, e.getMessage());
                                this.logger.debug("Error details", e);
                                // proceed with the next entry in the compressed file
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The field is static, so setting it affects every scanner in the JVM. When true, visitFile
     * throws, and enterDirectory throws only when it would reuse this scanner. Both report the
     * error through their own catch blocks.
     */
    static private boolean injectFailure = false;

    public static void setInjectFailure(boolean b) {
        FileScanner.injectFailure = b;
    }

    /**
     * Save this path in the given result.
     * <p>
     * Saves the information in the correct field.
     *
     * @param result       the result on which to set the path.
     * @param relativePath the path to set. Its prefix will be stripped. can raise a runtime exception if the input
     *                     path is shorter than the prefix length.
     */
    private void setRelativePath(ScanResult result, String relativePath) {
        result.setPath(toRelativePath(relativePath));
    }

    /**
     * Only keep the part of the file path that is relative to the scanned root path using.
     *
     * @param path the complete path including the current search.
     * @return the part of the path that belongs to the output.
     */
    private String toRelativePath(String path) {
        // With -1 the full path resolved against basePath is returned. Otherwise the archive
        // prefix counted by prefixLength is removed.
        if (this.prefixLength < 0) {
            return resolvePath(path);
        }
        // fast but there is no length protection
        return path.substring(this.prefixLength);
    }

    /**
     * Obtain the size of a node.
     *
     * @param result the result object to populate with the analysis results.
     * @param file   the node to measure.
     */
    private void applySize(ScanResult result, TFile file) {
        result.setSize(FileSizes.size(file));
    }

    private void applyNameSha1(ScanResult result, TFile file) {
        result.setNameSha1(idMapper.hash(file.getName()));
    }

    private void applyMetadata(ScanResult result, TFile file, String relativePath) {
        try {
            ResultUtils.applyMetadata(result, file, metadataHelper, options.hashTypes);
        } catch (Exception e) {
            throw new MetadataException(displayPath(file, relativePath), e);
        }
    }

    /**
     * Pass on the archive result to whoever can persist it and who knows if and when we can close it.
     *
     * @param result the return object of the archive scan
     * @param dir    the archive file object to potentially close
     */
    private void recordArchive(ArchiveResult result, File dir) throws IOException {
        // With a file system tracker the archive is remembered here so forgetArchive can release
        // it. Without one the result is submitted directly.
        if (this.context.getFileSystem() != null) {
            this.openedArchives.put(dir, true);
            this.context.getFileSystem().recordArchive(result, dir);
        } else {
            submitResult(result);
        }
    }

    /**
     * Tell whoever is managing the processing of the local file system that we would like to close this archive.
     *
     * @param dir the archive file object to potentially close
     */
    private void forgetArchive(File dir) throws IOException {
        // An archive is released only once and only if this instance recorded it, so directories
        // and unrecorded archives are ignored.
        if (this.context.getFileSystem() != null && this.openedArchives.containsKey(dir)) {
            this.context.getFileSystem().forgetArchive(dir);
            this.openedArchives.remove(dir);
        }
    }

    @SuppressWarnings("squid:S2445")
    private void submitResult(ScanResult result) throws IOException {
        if (result != null) {
            if (this.context.getFileSystem() != null) {
                // signify to the file system what needs its attention within all this work being done
                this.context.getFileSystem().submitResult(result);
            } else {
                // guard the shared result list
                synchronized (this.resultList) {
                    this.resultList.addItem(result);
                }
            }
        }
    }

    private FileScanner resetDepth() {
        return new FileScanner(this.context, this.resultList, -1, this.archiveDepth, this.symlinkDepth, this.included,
                this.basePath, this.dependencyId, this.useAbsolutePath, this.options, this.statistics,
                this.metadataHelper, this.idMapper, this.logger, this.collector);
    }
}

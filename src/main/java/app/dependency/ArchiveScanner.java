/*
 * Scans files, directories and archives and adds their counts to a shared scan summary.
 * scanArchives walks each entry of a ScanJob. scanTree first builds a ModuleItem and its
 * dependency nodes from a ScanJobBuilder, and then walks that builder's contents and resources.
 * Both methods build an archive detector from the configuration and collect counts in a fresh
 * ScanStatistics. Any exception is logged and counted as one error, and the summary is updated
 * after the walk whether it succeeded or failed. listSchemes uses the same detector setup to
 * report which archive schemes are recognised.
 */
package app.dependency;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ArchiveScanner {

    private final Logger logger;
    private final HashingService hashingService;
    private final MetadataHelper metadataHelper;

    @Inject
    public ArchiveScanner(MetadataHelper metadataHelper, HashingService hashingService) {
        this(metadataHelper, hashingService, LoggerFactory.getLogger(ArchiveScanner.class));
    }

    /**
     * Lets callers supply the logger; the injected constructor uses the class logger.
     */
    public ArchiveScanner(MetadataHelper metadataHelper, HashingService hashingService, Logger logger) {
        this.metadataHelper = metadataHelper;
        this.hashingService = hashingService;
        this.logger = logger;
    }

    /**
     * The inner path of each entry is its own innerPath when set. Otherwise it is the path
     * relative to the job output, which falls back to the bare file name.
     */
    public void scanArchives(ScanJob job) {
        FileInfo fileInfo = job.getContext().getFileInfo();
        // These counts are local to this call and reach the summary only through updateSummary at
        // the end.
        ScanStatistics statistics = new ScanStatistics();
        try {
            // a preset error aborts the scan
            if (injectedError != null) {
                throw injectedError;
            }

            // A single walker serves every entry, while each entry gets its own FileScanner with
            // its own path pair.
            DirectoryWalker walker = new DirectoryWalker();
            TArchiveDetector detector = createDetector(fileInfo.getConfiguration());
            logger.debug("Using archive detector {}", detector);
            for(ScanJob.ScanEntry entry : job.getEntries()) {
                File absolutePath = entry.file.getAbsoluteFile();
                FileScanner scanner = new FileScanner(job.getContext(),
                                                      job.getOptions(),
                                                      entry.innerPath != null ?
                                                      entry.innerPath :
                                                      relativePath(absolutePath, job.getOutput()),
                                                      entry.outerPath,
                                                      false,
                                                      statistics,
                                                      metadataHelper,
                                                      hashingService,
                                                      logger);
                // The TFile is built with the configured detector, so entries whose extensions
                // match an archive type are walked as directories.
                walker.scan(new TFile(absolutePath, detector), scanner);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("Error details:", e);
            statistics.errorCount.incrementAndGet();
        }
        // This runs after both success and failure, so partial counts and the error are always
        // merged into the summary.
        updateSummary(fileInfo.getSummary(), statistics);
    }

    /**
     * Builds one ModuleItem for the builder's module, attaches a dependency tree to it, publishes
     * it, and then scans the module's files into it.
     */
    public void scanTree(ScanJobBuilder builder) {
        FileInfo fileInfo = builder.getSettings().getFileInfo();
        ScanStatistics statistics = new ScanStatistics();
        try {
            // a preset error aborts the scan
            if (injectedError != null) {
                throw injectedError;
            }

            TArchiveDetector detector = createDetector(fileInfo.getConfiguration());
            logger.debug("Using archive detector {}", detector);
            FileSystemInfo fileSystem = builder.getSettings().getFileSystem();

            ModuleItem generated = new ModuleItem(builder.getVersion(), builder.getName());
            String generatedPath;
            // The path is the module dir relative to the root dir. When that cannot be computed,
            // the dir's own name is used. If the dir is null, the path stays null.
            if (((generatedPath = FilePaths.relativize(builder.getDir(), builder.getRootDir())) == null) &&
                (builder.getDir() != null)) {
                generatedPath = builder.getDir().getName();
            }
            generated.setPath(generatedPath);

            // directly construct the dependencies for the result
            for (Map.Entry<String, List<String>> moduleEntry : builder.getDependencies().entrySet()) {
                String nameOfDependant = moduleEntry.getKey();
                boolean isDirect = builder.getThirdPartyNames().contains(nameOfDependant);
                DependencyNode item = new DependencyNode();
                item.setId(nameOfDependant);
                item.setDirect(isDirect);
                List<String> dependencies = moduleEntry.getValue();
                if (dependencies != null && !dependencies.isEmpty()) {
                    for (String depend : dependencies) {
                        DependencyNode dependNode = new DependencyNode();
                        dependNode.setId(depend);
                        item.addDependency(dependNode);
                    }
                }
                generated.addDependency(item);
            }

            // Without a file system the item goes straight into the file info. With one, the item
            // is registered as a root for the dir and must later be closed with finish.
            if (fileSystem == null) {
                fileInfo.addItem(generated);
            }
            else {
                fileSystem.addRoot(generated, builder.getDir());
            }
            // Contents are scanned with their file name as the inner path and the flag set to
            // true.
            for (Map.Entry<File, String> information : builder.getContents().entrySet()) {
                File absolutePath = information.getKey();
                String outerPath = information.getValue();
                FileScanner scanner = new FileScanner(builder.getSettings(),
                                                      generated,
                                                      absolutePath.getName(),
                                                      outerPath,
                                                      true,
                                                      statistics,
                                                      metadataHelper,
                                                      hashingService,
                                                      logger);
                DirectoryWalker walker = new DirectoryWalker();
                walker.scan(new TFile(absolutePath, detector), scanner);
            }
            // Resources use the path relative to the root dir, or the file name when that fails,
            // and the constructor overload without the flag.
            for (Map.Entry<File, String> information : builder.getResources().entrySet()) {
                File absolutePath = information.getKey();
                String outerPath = information.getValue();
                FileScanner scanner = new FileScanner(builder.getSettings(),
                                                      generated,
                                                      relativePath(absolutePath, builder.getRootDir()),
                                                      outerPath,
                                                      statistics,
                                                      metadataHelper,
                                                      hashingService,
                                                      logger);
                DirectoryWalker walker = new DirectoryWalker();
                walker.scan(new TFile(absolutePath, detector), scanner);
            }

            // This is reached only when every walk succeeded. An exception skips finish for this
            // dir.
            if (fileSystem != null) {
                fileSystem.finish(builder.getDir());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("Error details:", e);
            statistics.errorCount.incrementAndGet();
        }
        updateSummary(fileInfo.getSummary(), statistics);
    }

    /**
     * Adds this scan's counts to the running totals, so a summary accumulates over many scans.
     */
    private void updateSummary(ScanSummary summary, ScanStatistics statistics) {
        summary.setArchives(summary.getArchives() + statistics.archiveCount.get());
        summary.setDirectories(summary.getDirectories() + statistics.directoryCount.get());
        summary.setFiles(summary.getFiles() + statistics.fileCount.get());
        summary.setClassFiles(summary.getClassFiles() + statistics.classCount.get());
        summary.setInaccessibleFiles(summary.getInaccessibleFiles() + statistics.inaccessibleCount.get());
        summary.setErrorCount(summary.getErrorCount() + statistics.errorCount.get());
    }

    /**
     * Reads one extension string per archive type and builds a detector from those strings.
     */
    private TArchiveDetector createDetector(ScanConfiguration configuration) {
        // read extension configuration
        Map<ArchiveSupport.ArchiveType, String> extensions = new HashMap<>();
        for (ArchiveSupport.ArchiveType type : ArchiveSupport.ArchiveType.values()) {
            // Lowercasing uses a fixed English locale so that the key does not change under
            // locales with special case rules, such as Turkish.
            String keyName = type.name().toLowerCase(Locale.ENGLISH);
            extensions.put(type, configuration.getString(null, keyName));
        }

        // create the detector with the configuration
        Set<String> invalid = new TreeSet<>();
        TArchiveDetector detector = ArchiveSupport.createDetector(extensions, invalid);
        if (!invalid.isEmpty()) {
            logger.warn("Ignored invalid file extensions {}", invalid);
        }
        return detector;
    }

    /**
     * Returns null for a null file. It falls back to the file name when the root is null or the
     * file cannot be relativized; for example, /x/lib/a.jar against an unrelated root yields
     * "a.jar".
     */
    static String relativePath(File file, File root) {
        if (file == null) {
            return null;
        }
        String result = root != null ? FilePaths.relativize(file, root) : null;
        if (result == null) {
            // the file is presumably above the root in the hierarchy
            result = file.getName();
        }
        return result;
    }

    /**
     * Returns the sorted scheme names known to the configured detector, without "file" and "exe".
     */
    public Set<String> listSchemes(ScanConfiguration configuration) {
        TArchiveDetector detector = createDetector(configuration);
        Set<String> result = new TreeSet<>();
        for (Map.Entry<FsScheme, FsDriver> scheme : detector.get().entrySet()) {
            result.add(scheme.getKey().toString());
        }
        result.remove("file");
        result.remove("exe");
        return result;
    }

    /**
     * While this is non-null, both scan methods throw it at once. It is then logged, counted as
     * one error and merged into the summary. It is never cleared, so every later scan fails the
     * same way until it is set back to null.
     */
    private Exception injectedError = null;

    public void setInjectedError(Exception unitTestError) {
        injectedError = unitTestError;
    }

}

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
    private final HashingService archiveSettings;
    private final MetadataHelper settings;

    @Inject
    public ArchiveScanner(MetadataHelper settings, HashingService archiveSettings) {
        this(settings, archiveSettings, LoggerFactory.getLogger(ArchiveScanner.class));
    }

    public ArchiveScanner(MetadataHelper settings, HashingService archiveSettings, Logger logger) {
        this.settings = settings;
        this.archiveSettings = archiveSettings;
        this.logger = logger;
    }

    public void scanArchives(ScanJob info) {
        FileInfo fileInfo = info.getContext().getFileInfo();
        ScanStatistics resultList = new ScanStatistics();
        try {
            // a preset error aborts the scan
            if (injectedError != null) {
                throw injectedError;
            }

            DirectoryWalker walker = new DirectoryWalker();
            TArchiveDetector detector = createDetector(fileInfo.getConfiguration());
            logger.debug("Using archive detector {}", detector);
            for(ScanJob.ScanEntry info_global : info.getEntries()) {
                File absolutePath = info_global.file.getAbsoluteFile();
                FileScanner scanner = new FileScanner(info.getContext(),
                                                      info.getOptions(),
                                                      info_global.innerPath != null ?
                                                      info_global.innerPath :
                                                      relativePath(absolutePath, info.getOutput()),
                                                      info_global.outerPath,
                                                      false,
                                                      resultList,
                                                      settings,
                                                      archiveSettings,
                                                      logger);
                walker.scan(new TFile(absolutePath, detector), scanner);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("Error details:", e);
            resultList.errorCount.incrementAndGet();
        }
        updateSummary(fileInfo.getSummary(), resultList);
    }

    public void scanTree(ScanJobBuilder info) {
        FileInfo fileInfo = info.getSettings().getFileInfo();
        ScanStatistics resultList = new ScanStatistics();
        try {
            // a preset error aborts the scan
            if (injectedError != null) {
                throw injectedError;
            }

            TArchiveDetector detector = createDetector(fileInfo.getConfiguration());
            logger.debug("Using archive detector {}", detector);
            FileSystemInfo root = info.getSettings().getFileSystem();

            ModuleItem generated = new ModuleItem(info.getVersion(), info.getName());
            String generatedPath;
            if (((generatedPath = FilePaths.relativize(info.getDir(), info.getRootDir())) == null) &&
                (info.getDir() != null)) {
                generatedPath = info.getDir().getName();
            }
            generated.setPath(generatedPath);

            // directly construct the dependencies for the result
            for (Map.Entry<String, List<String>> moduleEntry : info.getDependencies().entrySet()) {
                String nameOfDependant = moduleEntry.getKey();
                boolean isDirect = info.getThirdPartyNames().contains(nameOfDependant);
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

            if (root == null) {
                fileInfo.addItem(generated);
            }
            else {
                root.addRoot(generated, info.getDir());
            }
            for (Map.Entry<File, String> information : info.getContents().entrySet()) {
                File absolutePath = information.getKey();
                String outerPath = information.getValue();
                FileScanner scanner = new FileScanner(info.getSettings(),
                                                      generated,
                                                      absolutePath.getName(),
                                                      outerPath,
                                                      true,
                                                      resultList,
                                                      settings,
                                                      archiveSettings,
                                                      logger);
                DirectoryWalker scanner_context = new DirectoryWalker();
                scanner_context.scan(new TFile(absolutePath, detector), scanner);
            }
            for (Map.Entry<File, String> information : info.getResources().entrySet()) {
                File absolutePath = information.getKey();
                String outerPath = information.getValue();
                FileScanner scanner = new FileScanner(info.getSettings(),
                                                      generated,
                                                      relativePath(absolutePath, info.getRootDir()),
                                                      outerPath,
                                                      resultList,
                                                      settings,
                                                      archiveSettings,
                                                      logger);
                DirectoryWalker scanner_context = new DirectoryWalker();
                scanner_context.scan(new TFile(absolutePath, detector), scanner);
            }

            if (root != null) {
                root.finish(info.getDir());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error("Error details:", e);
            resultList.errorCount.incrementAndGet();
        }
        updateSummary(fileInfo.getSummary(), resultList);
    }

    private void updateSummary(ScanSummary summary, ScanStatistics newScanInfo) {
        summary.setArchives(summary.getArchives() + newScanInfo.archiveCount.get());
        summary.setDirectories(summary.getDirectories() + newScanInfo.directoryCount.get());
        summary.setFiles(summary.getFiles() + newScanInfo.fileCount.get());
        summary.setClassFiles(summary.getClassFiles() + newScanInfo.classCount.get());
        summary.setInaccessibleFiles(summary.getInaccessibleFiles() + newScanInfo.inaccessibleCount.get());
        summary.setErrorCount(summary.getErrorCount() + newScanInfo.errorCount.get());
    }

    private TArchiveDetector createDetector(ScanSettings2 configuration) {
        // read extension configuration
        Map<ArchiveSupport.ArchiveType, String> extensions = new HashMap<>();
        for (ArchiveSupport.ArchiveType type : ArchiveSupport.ArchiveType.values()) {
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

    public Set<String> listSchemes(ScanSettings2 configuration) {
        TArchiveDetector detector = createDetector(configuration);
        Set<String> result = new TreeSet<>();
        for (Map.Entry<FsScheme, FsDriver> scheme : detector.get().entrySet()) {
            result.add(scheme.getKey().toString());
        }
        result.remove("file");
        result.remove("exe");
        return result;
    }

    private Exception injectedError = null;

    public void setInjectedError(Exception unitTestError) {
        injectedError = unitTestError;
    }

}

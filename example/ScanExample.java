/*
 * Runs a scan from the command line. Arguments containing '=' become settings, and every other
 * argument is a path to scan. One FileInfo is shared by the archive scan and the client-info
 * collection. Its summary, third-party flag and results are then printed as a single JSON object.
 */
import app.dependency.ArchiveScanner;
import app.dependency.ClientInfoCollector;
import app.dependency.FileInfo;
import app.dependency.HashingService;
import app.dependency.Json;
import app.dependency.MetadataHelper;
import app.dependency.ScanConfiguration;
import app.dependency.ScanContextHolder;
import app.dependency.ScanJob;
import app.dependency.ScanSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Scans the folders and files named on the command line and prints the scan as JSON.
 * Usage: ScanExample PATH... [key=value...]
 */
public class ScanExample {

    public static void main(String[] args) {
        Properties properties = new Properties();
        List<File> files = new ArrayList<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // An '=' at index 0 does not count, so an argument like "=x" is taken as a path. Only
            // the first '=' splits, so "a=b=c" sets key a to "b=c".
            if (equals > 0) {
                properties.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                files.add(new File(arg));
            }
        }

        FileInfo fileInfo = new FileInfo(new ScanConfiguration(properties));
        ScanJob job = new ScanJob(new ScanSettings(fileInfo, null), files);
        new ArchiveScanner(new MetadataHelper(), new HashingService()).scanArchives(job);
        // The job's settings and the context holder wrap the same FileInfo, and the map below is
        // read from it only after both calls have returned.
        new ClientInfoCollector().collect(new ScanContextHolder(fileInfo));

        // A LinkedHashMap keeps the keys in insertion order, so the printed JSON lists summary,
        // flag and results in that order.
        Map<String, Object> scan = new LinkedHashMap<>();
        scan.put("summary", fileInfo.getSummary());
        scan.put("hasThirdPartyScanContent", fileInfo.isHasThirdPartyScanContent());
        scan.put("results", fileInfo.getItems());
        System.out.println(Json.toUtf8String(scan));
    }
}

/*
 * A plain holder of a scan's totals as ints, and of facts about the machine that ran it. The IP
 * address list and the client-info map are owned by this object, filled through addIpAddress and
 * putClientInfo, and returned live by their getters.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The counters of a scan and the facts of the client that ran it.
 */
public class ScanSummary {

    /**
     * These ints are set from outside. Nothing here ties them to ScanStatistics, so they hold
     * whatever value was last set.
     */
    private int archives;
    private int directories;
    private int files;
    private int classFiles;
    private int inaccessibleFiles;
    private int errorCount;
    private String scannerDriver;
    private String scannerVersion;
    private String operatingSystem;
    private String processorArchitecture;
    private String hostName;
    /**
     * Addresses are kept in the order they are added, and duplicates are kept.
     */
    private final List<String> ipAddresses = new ArrayList<>();
    /**
     * A TreeMap keeps client info sorted by key, so the output order is stable. A repeated key
     * overwrites the earlier value, and a null key throws NullPointerException.
     */
    private final Map<String, String> clientInfo = new TreeMap<>();

    public int getArchives() {
        return archives;
    }

    public void setArchives(int archives) {
        this.archives = archives;
    }

    public int getDirectories() {
        return directories;
    }

    public void setDirectories(int directories) {
        this.directories = directories;
    }

    public int getFiles() {
        return files;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    public int getClassFiles() {
        return classFiles;
    }

    public void setClassFiles(int classFiles) {
        this.classFiles = classFiles;
    }

    public int getInaccessibleFiles() {
        return inaccessibleFiles;
    }

    public void setInaccessibleFiles(int inaccessibleFiles) {
        this.inaccessibleFiles = inaccessibleFiles;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getScannerDriver() {
        return scannerDriver;
    }

    public void setScannerDriver(String scannerDriver) {
        this.scannerDriver = scannerDriver;
    }

    public String getScannerVersion() {
        return scannerVersion;
    }

    public void setScannerVersion(String scannerVersion) {
        this.scannerVersion = scannerVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getProcessorArchitecture() {
        return processorArchitecture;
    }

    public void setProcessorArchitecture(String processorArchitecture) {
        this.processorArchitecture = processorArchitecture;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void addIpAddress(String ipAddress) {
        this.ipAddresses.add(ipAddress);
    }

    public Map<String, String> getClientInfo() {
        return clientInfo;
    }

    public void putClientInfo(String key, String value) {
        this.clientInfo.put(key, value);
    }

    public void putClientInfo(Properties properties) {
        // stringPropertyNames also returns keys found only in the Properties' defaults, and only
        // entries whose key and value are both strings. Keys already present are overwritten.
        for (String key : properties.stringPropertyNames()) {
            // getProperty falls back to the defaults, which matches the key set returned above.
            this.clientInfo.put(key, properties.getProperty(key));
        }
    }
}

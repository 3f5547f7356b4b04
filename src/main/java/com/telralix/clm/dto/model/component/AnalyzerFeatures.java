/*
 * Holds a read-only description of how a result was analyzed: its source, its type, the scanning
 * client, and whether license, identity and security data are present. Values enter only through
 * the constructors, since the class has no setters.
 */
package com.telralix.clm.dto.model.component;

public class AnalyzerFeatures {

    private AnalysisSource analysisSource;
    private AnalysisType analysisType;
    private String scanClient;
    private boolean hasLicense;
    private boolean hasIdentity;
    private boolean hasSecurity;

    /**
     * Leaves every field null or false, and with no setters nothing in this class can change them
     * afterwards.
     */
    public AnalyzerFeatures() {
    }

    public AnalyzerFeatures(AnalysisSource analysisSource, AnalysisType analysisType, String scanClient,
            boolean hasLicense, boolean hasIdentity, boolean hasSecurity) {
        this.analysisSource = analysisSource;
        this.analysisType = analysisType;
        this.scanClient = scanClient;
        this.hasLicense = hasLicense;
        this.hasIdentity = hasIdentity;
        this.hasSecurity = hasSecurity;
    }

    /**
     * The three feature flags are not set here, so they keep Java's default of false.
     */
    public AnalyzerFeatures(AnalysisSource analysisSource, AnalysisType analysisType, String scanClient) {
        this.analysisSource = analysisSource;
        this.analysisType = analysisType;
        this.scanClient = scanClient;
    }

    public AnalysisSource getAnalysisSource() {
        return analysisSource;
    }

    public AnalysisType getAnalysisType() {
        return analysisType;
    }

    public String getScanClient() {
        return scanClient;
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public boolean isHasIdentity() {
        return hasIdentity;
    }

    public boolean isHasSecurity() {
        return hasSecurity;
    }
}

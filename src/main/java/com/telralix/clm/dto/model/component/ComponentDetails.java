/*
 * Carries the evaluated facts about one component: its identifier, hash, match state, license
 * sets, catalog and popularity data, vulnerabilities, policy alerts and ratings. Every constructor
 * runs through the no-argument one. As a result, the declared, observed, overridden and effective
 * license sets and the vulnerability list start out empty, while the other collections stay null
 * until they are set. Getters hand out the stored collections themselves, so a caller that changes
 * a returned set changes this object. The deprecated group, artifact and version getters read from
 * the component identifier and only answer for Maven identifiers.
 */
package com.telralix.clm.dto.model.component;

import com.telralix.clm.dto.model.ComponentInfo;
import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;
import com.telralix.clm.dto.model.ide.LicenseStatus;
import com.telralix.clm.dto.model.policy.PolicyAlert;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ComponentDetails implements ComponentInfo {

    private String hash;

    private String matchState;

    private Set<License> declaredLicenses;

    /**
     * Initialised here instead of in the constructor; either way it is an empty insertion-ordered
     * set after construction.
     */
    private Set<License> observedLicenses = new LinkedHashSet<>();

    private Set<License> overriddenLicenses;

    /**
     * Starts empty, but setEffectiveLicenses can replace it wholesale, including with null.
     */
    private Set<License> effectiveLicenses;

    private LicenseStatus effectiveLicenseStatus;

    private Long catalogDate;

    private Integer relativePopularity;

    private List<SecurityVulnerability> securityVulnerabilities;

    private String website;

    /**
     * Unlike the license sets and the vulnerability list, this starts as null, as do the threat
     * group names and the categories.
     */
    private List<PolicyAlert> policyAlerts;

    private Integer licenseThreatLevel;

    private List<String> licenseThreatGroupNames;

    @Deprecated
    private boolean majorRevisionStep;

    private String identificationSource;

    private String identificationSourceComment;

    /**
     * Source of the Maven coordinates behind the deprecated getters; it stays null after the
     * no-argument constructor.
     */
    private ComponentIdentifier componentIdentifier;

    private List<ComponentCategory> componentCategories;

    private HygieneRating hygieneRating;

    private Integer breakingChangesCount;

    /**
     * Empty LinkedHashSets keep licenses in insertion order, and that order carries into the id
     * sets built by toLicenseIds.
     */
    public ComponentDetails() {
        this.declaredLicenses = new LinkedHashSet<>();
        this.overriddenLicenses = new LinkedHashSet<>();
        this.effectiveLicenses = new LinkedHashSet<>();
        this.securityVulnerabilities = new ArrayList<>();
    }

    @Deprecated
    public ComponentDetails(final String groupId, final String artifactId, final String version) {
        // Chaining to the no-argument constructor first makes sure the collections exist before
        // the identifier is set.
        this();
        this.componentIdentifier = ComponentIdentifier.createMavenCoordinates(groupId, artifactId, version);
    }

    public ComponentDetails(final ComponentIdentifier componentIdentifier) {
        this();
        this.componentIdentifier = componentIdentifier;
    }

    @Override
    @Deprecated
    public String getArtifactId() {
        return getMavenCoordinate("artifactId");
    }

    @Override
    public Long getCatalogDate() {
        return this.catalogDate;
    }

    public Set<License> getDeclaredLicenses() {
        return declaredLicenses;
    }

    @Override
    @Deprecated
    public String getGroupId() {
        return getMavenCoordinate("groupId");
    }

    public Set<License> getObservedLicenses() {
        return observedLicenses;
    }

    public Set<License> getOverriddenLicenses() {
        return overriddenLicenses;
    }

    public Set<License> getEffectiveLicenses() {
        return this.effectiveLicenses;
    }

    public LicenseStatus getEffectiveLicenseStatus() {
        return this.effectiveLicenseStatus;
    }

    /**
     * The effective license set and status are stored as given; nothing here derives them from the
     * declared, observed or overridden sets.
     */
    public void setEffectiveLicenses(final Set<License> effectiveLicenses) {
        this.effectiveLicenses = effectiveLicenses;
    }

    public void setEffectiveLicenseStatus(final LicenseStatus effectiveLicenseStatus) {
        this.effectiveLicenseStatus = effectiveLicenseStatus;
    }

    public List<PolicyAlert> getPolicyAlerts() {
        return policyAlerts;
    }

    @Override
    public Integer getRelativePopularity() {
        return relativePopularity;
    }

    @Override
    public List<SecurityVulnerability> getSecurityVulnerabilities() {
        return this.securityVulnerabilities;
    }

    @Override
    @Deprecated
    public String getVersion() {
        return getMavenCoordinate("version");
    }

    /**
     * Returns null when no identifier is set or the identifier is not Maven, so getGroupId,
     * getArtifactId and getVersion give null for, say, a nuget component rather than failing.
     */
    private String getMavenCoordinate(final String name) {
        if (componentIdentifier != null && componentIdentifier.isMaven()) {
            return componentIdentifier.get(name);
        }
        return null;
    }

    public void setCatalogDate(final Long catalogDate) {
        this.catalogDate = catalogDate;
    }

    public void setDeclaredLicenses(final Set<License> declaredLicenses) {
        this.declaredLicenses = declaredLicenses;
    }

    public void setObservedLicenses(final Set<License> observedLicenses) {
        this.observedLicenses = observedLicenses;
    }

    public void setOverriddenLicenses(final Set<License> overriddenLicenses) {
        this.overriddenLicenses = overriddenLicenses;
    }

    public void setPolicyAlerts(final List<PolicyAlert> policyAlerts) {
        this.policyAlerts = policyAlerts;
    }

    public void setRelativePopularity(final Integer relativePopularity) {
        this.relativePopularity = relativePopularity;
    }

    /**
     * Replaces the list as given; addSecurityVulnerability needs a non-null list here, because it
     * calls add on it directly.
     */
    public void setSecurityVulnerabilities(final List<SecurityVulnerability> securityVulnerabilities) {
        this.securityVulnerabilities = securityVulnerabilities;
    }

    public void addSecurityVulnerability(final SecurityVulnerability vulnerability) {
        // Null vulnerabilities are dropped, so this method never adds a null element to the list.
        if (vulnerability == null) {
            return;
        }
        this.securityVulnerabilities.add(vulnerability);
    }

    public Integer getLicenseThreatLevel() {
        return licenseThreatLevel;
    }

    public void setLicenseThreatLevel(Integer licenseThreatLevel) {
        this.licenseThreatLevel = licenseThreatLevel;
    }

    public List<String> getLicenseThreatGroupNames() {
        return licenseThreatGroupNames;
    }

    public void setLicenseThreatGroupNames(List<String> licenseThreatGroupNames) {
        this.licenseThreatGroupNames = licenseThreatGroupNames;
    }

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    @Override
    public String getMatchState() {
        return matchState;
    }

    public void setMatchState(final String matchState) {
        this.matchState = matchState;
    }

    @Override
    public Set<String> getDeclaredLicenseIds() {
        // Returns null when the declared set has been set to null, and otherwise a fresh set of
        // ids.
        return toLicenseIds(getDeclaredLicenses());
    }

    @Override
    public Set<String> getObservedLicenseIds() {
        return toLicenseIds(getObservedLicenses());
    }

    /**
     * Builds a new LinkedHashSet of license ids in the input set's iteration order. Licenses that
     * share an id collapse into one entry, so three licenses with ids A, B and A give {A, B}. A
     * null input yields null rather than an empty set.
     */
    private Set<String> toLicenseIds(final Set<License> licenses) {
        if (licenses == null) {
            return null;
        }
        Set<String> ids = new LinkedHashSet<>();
        for (License license : licenses) {
            ids.add(license.getLicenseId());
        }
        return ids;
    }

    public boolean isMajorRevisionStep() {
        return majorRevisionStep;
    }

    public void setMajorRevisionStep(boolean majorRevisionStep) {
        this.majorRevisionStep = majorRevisionStep;
    }

    @Override
    public String getIdentificationSource() {
        return identificationSource;
    }

    public void setIdentificationSource(String identificationSource) {
        this.identificationSource = identificationSource;
    }

    public String getIdentificationSourceComment() {
        return identificationSourceComment;
    }

    public void setIdentificationSourceComment(String identificationSourceComment) {
        this.identificationSourceComment = identificationSourceComment;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public ComponentIdentifier getComponentIdentifier() {
        return componentIdentifier;
    }

    /**
     * Changing the identifier also changes what getGroupId, getArtifactId and getVersion return,
     * since they read it on each call.
     */
    public void setComponentIdentifier(final ComponentIdentifier componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public List<ComponentCategory> getComponentCategories() {
        return componentCategories;
    }

    public void setComponentCategories(List<ComponentCategory> componentCategories) {
        this.componentCategories = componentCategories;
    }

    public HygieneRating getHygieneRating() {
        return hygieneRating;
    }

    public void setHygieneRating(HygieneRating hygieneRating) {
        this.hygieneRating = hygieneRating;
    }

    public Integer getBreakingChangesCount() {
        return breakingChangesCount;
    }

    public void setBreakingChangesCount(final Integer breakingChangesCount) {
        this.breakingChangesCount = breakingChangesCount;
    }
}

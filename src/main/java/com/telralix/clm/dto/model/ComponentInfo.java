/*
 * Declares getters for a component's data: deprecated group, artifact and version getters, a hash,
 * match state, catalog date, popularity, vulnerabilities, declared and observed license ids,
 * identification source and a format-tagged identifier.
 */
package com.telralix.clm.dto.model;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.List;
import java.util.Set;

public interface ComponentInfo {

    @Deprecated
    String getGroupId();

    @Deprecated
    String getArtifactId();

    @Deprecated
    String getVersion();

    String getHash();

    String getMatchState();

    Long getCatalogDate();

    Integer getRelativePopularity();

    List<SecurityVulnerability> getSecurityVulnerabilities();

    Set<String> getDeclaredLicenseIds();

    Set<String> getObservedLicenseIds();

    String getIdentificationSource();

    ComponentIdentifier getComponentIdentifier();
}

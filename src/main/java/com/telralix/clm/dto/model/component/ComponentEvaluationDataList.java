/*
 * Holds a list of per-component evaluation results. Each pairs an identifier and hash with match
 * state, licenses, catalog and popularity data, vulnerabilities and the analyzer features behind
 * the result.
 */
package com.telralix.clm.dto.model.component;

import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ComponentEvaluationDataList {

    public List<ComponentEvaluationData> components = new ArrayList<ComponentEvaluationData>();

    @Override
    public String toString() {
        // String.valueOf prints "null" if the public list was replaced by null, and otherwise the
        // list's own text built from each element's toString.
        return String.valueOf(components);
    }

    public static class ComponentEvaluationData {

        public int requestIndex;

        public String hash;

        public ComponentIdentifier componentIdentifier;

        public String matchState;

        public Set<License> declaredLicenses;

        public Set<License> observedLicenses;

        public Long catalogDate;

        public Integer relativePopularity;

        public List<SecurityVulnerability> securityVulnerabilities;

        public AnalyzerFeatures analyzerFeatures;

        @Override
        public String toString() {
            // Only the hash and identifier are printed, which keeps the list output short.
            return "Hash: " + hash + " Identifier: " + componentIdentifier;
        }
    }

}

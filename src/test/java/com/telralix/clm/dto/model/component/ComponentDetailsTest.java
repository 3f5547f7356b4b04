/*
 * Checks that ComponentDetails exposes Maven coordinates from its identifier, derives license id
 * sets from License objects and skips null vulnerabilities. Also checks that
 * ComponentEvaluationDataList prints the hash and identifier of each entry.
 */
package com.telralix.clm.dto.model.component;

import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ComponentDetailsTest {

    @Test
    public void mavenCoordinatesAndLicenseIdsAreRead() {
        ComponentDetails details = new ComponentDetails("org.x", "lib", "1.0");
        details.setDeclaredLicenses(new LinkedHashSet<>(Arrays.asList(new License("MIT"), new License("Apache-2.0"))));
        details.getObservedLicenses().add(new License("GPL-2.0"));
        // The null entry is dropped, so only the second vulnerability is counted.
        details.addSecurityVulnerability(null);
        details.addSecurityVulnerability(new SecurityVulnerability());

        assertEquals("org.x", details.getGroupId());
        assertEquals("lib", details.getArtifactId());
        assertEquals("1.0", details.getVersion());
        assertEquals(new LinkedHashSet<>(Arrays.asList("MIT", "Apache-2.0")), details.getDeclaredLicenseIds());
        assertEquals(Collections.singleton("GPL-2.0"), details.getObservedLicenseIds());
        assertEquals(1, details.getSecurityVulnerabilities().size());
        // With both overridden and declared licenses null, the declared ids come back null rather
        // than empty.
        details.setOverriddenLicenses(null);
        details.setDeclaredLicenses(null);
        assertNull(details.getDeclaredLicenseIds());

        // An npm identifier has no groupId or version coordinate, so both getters give null.
        ComponentDetails npm = new ComponentDetails(new ComponentIdentifier("npm",
                Collections.singletonMap("packageId", "lodash")));
        assertNull(npm.getGroupId());
        assertNull(npm.getVersion());
    }

    @Test
    public void evaluationDataPrintsHashAndIdentifier() {
        ComponentEvaluationDataList list = new ComponentEvaluationDataList();
        ComponentEvaluationDataList.ComponentEvaluationData data = new ComponentEvaluationDataList.ComponentEvaluationData();
        data.hash = "abc123";
        data.componentIdentifier = ComponentIdentifier.createMavenCoordinates("org.x", "lib", "1.0");
        list.components.add(data);

        // Each entry prints as "Hash: <hash> Identifier: <format> <coordinate map>", inside list
        // brackets.
        assertEquals("[Hash: abc123 Identifier: maven {groupId=org.x, artifactId=lib, version=1.0}]", list.toString());
    }
}

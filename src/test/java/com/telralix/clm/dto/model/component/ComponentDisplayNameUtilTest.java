/*
 * Checks how ComponentDisplayNameUtil lays out a display name for each identifier format, using
 * identifiers whose coordinates keep the order given.
 */
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ComponentDisplayNameUtilTest {

    /**
     * Arguments alternate coordinate name and value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ComponentDisplayName displayName(String format, String... coordinates) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < coordinates.length; i += 2) {
            map.put(coordinates[i], coordinates[i + 1]);
        }
        return ComponentDisplayNameUtil.fromIdentifier(new ComponentIdentifier(format, map));
    }

    @Test
    public void mavenShowsExtensionAndClassifierWhereTheyMatter() {
        ComponentDisplayName plain = ComponentDisplayNameUtil.fromIdentifier(
                ComponentIdentifier.createMavenCoordinates("org.x", "lib", "1.0"));
        assertEquals("org.x : lib : 1.0", plain.toString());
        assertEquals("lib", plain.getName());
        // A "jar" extension is hidden like a missing one, while "zip" appears between the artifact
        // and the version.
        assertEquals("org.x : lib : 1.0",
                displayName("maven", "groupId", "org.x", "artifactId", "lib", "version", "1.0", "extension", "jar").toString());
        assertEquals("org.x : lib : zip : 1.0",
                displayName("maven", "groupId", "org.x", "artifactId", "lib", "version", "1.0", "extension", "zip").toString());
        // A classifier forces the extension slot to show; with no extension that slot stays empty,
        // giving "lib :  : tests".
        assertEquals("org.x : lib : jar : sources : 1.0", displayName("maven", "groupId", "org.x", "artifactId", "lib",
                "version", "1.0", "extension", "jar", "classifier", "sources").toString());
        assertEquals("org.x : lib :  : tests : 1.0", displayName("maven", "groupId", "org.x", "artifactId", "lib",
                "version", "1.0", "classifier", "tests").toString());
        // A missing groupId or version, or a null identifier, yields null instead of a name.
        assertNull(displayName("maven", "artifactId", "lib"));
        assertNull(ComponentDisplayNameUtil.fromIdentifier(null));
    }

    @Test
    public void otherFormatsHaveTheirOwnLayout() {
        assertEquals("Newtonsoft.Json 12.0.1", displayName("nuget", "packageId", "Newtonsoft.Json", "version", "12.0.1").toString());
        // In this name/qualifier/version layout, the qualifier appears in parentheses only when
        // present.
        assertEquals("lodash (min) 4.17", displayName("a-name", "name", "lodash", "qualifier", "min", "version", "4.17").toString());
        assertEquals("lodash 4.17", displayName("a-name", "name", "lodash", "version", "4.17").toString());
        // pypi appends the extension after the version as "(.whl)".
        assertEquals("numpy (cp37) 1.0 (.whl)",
                displayName("pypi", "name", "numpy", "qualifier", "cp37", "version", "1.0", "extension", "whl").toString());
        // rpm joins name, version and architecture as "name-version.arch".
        assertEquals("bash-4.2.el7.x86_64",
                displayName("rpm", "name", "bash", "version", "4.2.el7", "architecture", "x86_64").toString());
        // The gem platform shows in parentheses, except "ruby", which is left out.
        assertEquals("nokogiri (java) 1.10", displayName("gem", "name", "nokogiri", "version", "1.10", "platform", "java").toString());
        assertEquals("rails 6.0", displayName("gem", "name", "rails", "version", "6.0", "platform", "ruby").toString());
        assertEquals("github.com/a/b v1.0", displayName("golang", "name", "github.com/a/b", "version", "v1.0").toString());
        // pecoff shows namespace and name, but getName returns only the name.
        ComponentDisplayName pecoff = displayName("pecoff", "namespace", "System", "name", "Data", "version", "4.0");
        assertEquals("System Data 4.0", pecoff.toString());
        assertEquals("Data", pecoff.getName());
        // A format with no layout of its own joins values with " : " and keeps labelled parts, the
        // first labelled "name".
        ComponentDisplayName other = displayName("conda", "name", "numpy", "version", "1.0");
        assertEquals("numpy : 1.0", other.toString());
        assertEquals("name", other.parts.get(0).label);
    }
}

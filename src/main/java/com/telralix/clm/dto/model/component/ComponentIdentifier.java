/*
 * Names a component by a format string plus a map of named coordinates, and the Maven factory
 * fills groupId, artifactId and version and tags the format maven. The map given to the
 * constructor is stored as passed, so later changes to it show in get, getCoordinates and
 * toString.
 */
package com.telralix.clm.dto.model.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentIdentifier {

    public static final String MAVEN_FORMAT = "maven";

    private final String format;

    private final Map<String, String> coordinates;

    public ComponentIdentifier(final String format, final Map<String, String> coordinates) {
        this.format = format;
        this.coordinates = coordinates;
    }

    public static ComponentIdentifier createMavenCoordinates(final String groupId, final String artifactId,
            final String version) {
        // A LinkedHashMap keeps insertion order, so toString prints, for example, maven
        // {groupId=g, artifactId=a, version=1}.
        Map<String, String> coordinates = new LinkedHashMap<>();
        coordinates.put("groupId", groupId);
        coordinates.put("artifactId", artifactId);
        coordinates.put("version", version);
        return new ComponentIdentifier(MAVEN_FORMAT, coordinates);
    }

    public boolean isMaven() {
        // Calling equals on the constant gives false rather than an exception when format is null.
        return MAVEN_FORMAT.equals(format);
    }

    public String get(final String name) {
        return coordinates.get(name);
    }

    public String getFormat() {
        return format;
    }

    public Map<String, String> getCoordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return format + " " + coordinates;
    }
}

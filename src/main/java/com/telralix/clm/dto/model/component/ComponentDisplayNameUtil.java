/*
 * Turns a component identifier into a ComponentDisplayName whose layout depends on the
 * identifier's format. fromIdentifier is the only public entry point. It checks for Maven first,
 * then compares the format string against a fixed set of names and hands the needed coordinates to
 * the matching private builder. Each builder sets the short name to the package name, which is the
 * artifact id for Maven. It then appends labeled value parts with unlabeled separator parts
 * between them. Identifiers of any other format fall back to listing every coordinate under its
 * key.
 */
package com.telralix.clm.dto.model.component;

import java.util.Map;

public class ComponentDisplayNameUtil {

    /**
     * Separators are added as unlabeled parts, so they show in the joined text but carry no label.
     */
    public static final String GAV_SEPARATOR = " : ";
    public static final String NUGET_SEPARATOR = " ";
    public static final String ANAME_SEPARATOR = " ";

    public static final String GROUP_LABEL = "Group";
    public static final String ARTIFACT_LABEL = "Artifact";
    public static final String VERSION_LABEL = "Version";
    public static final String EXTENSION_LABEL = "Extension";
    public static final String CLASSIFIER_LABEL = "Classifier";

    public static final String ID_LABEL = "ID";
    public static final String NAME_LABEL = "Name";
    public static final String QUALIFIER_LABEL = "Qualifier";
    public static final String ARCHITECTURE_LABEL = "Architecture";
    public static final String PLATFORM_LABEL = "Platform";
    public static final String NAMESPACE_LABEL = "Namespace";

    private static ComponentDisplayName fromGavec(final String groupId,
                                                  final String artifactId,
                                                  final String version,
                                                  final String extension,
                                                  final String classifier) {
        // Without a group id there is no Maven display name at all, so fromIdentifier can return
        // null even for a non-null identifier.
        if (groupId == null) {
            return null;
        }
        ComponentDisplayName cdn = new ComponentDisplayName()
                .setName(artifactId)
                .add(GROUP_LABEL, groupId)
                .add(GAV_SEPARATOR)
                .add(ARTIFACT_LABEL, artifactId);

        // Empty strings count as absent for both classifier and extension.
        boolean hasClassifier = classifier != null && !classifier.isEmpty();

        boolean showExtension = extension != null && !extension.isEmpty();
        // A jar extension is hidden unless a classifier is present. Extension jar with no
        // classifier gives "g : a : 1.0", while jar with classifier sources gives "g : a : jar :
        // sources : 1.0".
        if (showExtension && extension.equalsIgnoreCase("jar") && !hasClassifier) {
            showExtension = false;
        }
        if (showExtension) {
            cdn.add(GAV_SEPARATOR).add(EXTENSION_LABEL, extension);
        } else if (hasClassifier) {
            cdn.add(GAV_SEPARATOR);
        }

        if (hasClassifier) {
            cdn.add(GAV_SEPARATOR).add(CLASSIFIER_LABEL, classifier);
        }

        // A null version still adds its part; toString skips its value but not the separator
        // before it, giving "g : a : ".
        return cdn.add(GAV_SEPARATOR).add(VERSION_LABEL, version);
    }

    /**
     * Produces the id and version joined by one space, for example "Foo.Bar 2.0".
     */
    private static ComponentDisplayName fromNuGet(final String packageId,
                                                  final String version) {
        return new ComponentDisplayName().setName(packageId)
                .add(ID_LABEL, packageId)
                .add(NUGET_SEPARATOR)
                .add(VERSION_LABEL, version);
    }

    private static ComponentDisplayName fromAname(final String name,
                                                  final String version,
                                                  final String qualifier) {
        ComponentDisplayName cdn = new ComponentDisplayName()
                .setName(name)
                .add(NAME_LABEL, name);
        // A non-empty qualifier goes in parentheses between name and version, as in "foo (q) 1.2".
        if (qualifier != null && !qualifier.isEmpty()) {
            cdn.add(ANAME_SEPARATOR).add("(").add(QUALIFIER_LABEL, qualifier).add(")");
        }
        return cdn.add(ANAME_SEPARATOR).add(VERSION_LABEL, version);
    }

    private static ComponentDisplayName fromPypi(final String name,
                                                 final String version,
                                                 final String qualifier,
                                                 final String extension) {
        ComponentDisplayName cdn = new ComponentDisplayName()
                .setName(name)
                .add(NAME_LABEL, name);
        if (qualifier != null && !qualifier.isEmpty()) {
            cdn.add(" (").add(QUALIFIER_LABEL, qualifier).add(")");
        }
        // The extension is written after the version with a leading dot, as in "foo (q) 1.0
        // (.whl)".
        cdn.add(" ").add(VERSION_LABEL, version);
        if (extension != null && !extension.isEmpty()) {
            cdn.add(" (.").add(EXTENSION_LABEL, extension).add(")");
        }
        return cdn;
    }

    private static ComponentDisplayName fromRpm(final String name,
                                                final String version,
                                                final String architecture) {
        // Name and version are joined by a hyphen and the architecture follows a dot:
        // "foo-1.0.x86_64", or "foo-1.0" when the architecture is empty.
        ComponentDisplayName cdn = new ComponentDisplayName()
                .setName(name)
                .add(NAME_LABEL, name)
                .add("-")
                .add(VERSION_LABEL, version);
        if (architecture != null && !architecture.isEmpty()) {
            cdn.add(".").add(ARCHITECTURE_LABEL, architecture);
        }
        return cdn;
    }

    private static ComponentDisplayName fromRubyGems(final String name,
                                                     final String version,
                                                     final String platform) {
        ComponentDisplayName displayName = new ComponentDisplayName()
                .setName(name)
                .add(NAME_LABEL, name);
        // Both "ruby" and empty count as the default platform and are left out, giving "foo 1.0"
        // versus "foo (java) 1.0". The closing part carries the space before the version.
        if (platform != null && !"".equals(platform) && !"ruby".equals(platform)) {
            displayName.add(" (")
                    .add(PLATFORM_LABEL, platform)
                    .add(") ");
        } else {
            displayName.add(" ");
        }
        return displayName.add(VERSION_LABEL, version);
    }

    private static ComponentDisplayName fromGolang(final String name,
                                                   final String version) {
        return new ComponentDisplayName()
                .setName(name)
                .add(NAME_LABEL, name)
                .add(" ")
                .add(VERSION_LABEL, version);
    }

    private static ComponentDisplayName fromPecoff(final String namespace,
                                                   final String name,
                                                   final String version) {
        // The short name is the name alone, while a non-empty namespace is prefixed to the display
        // text, as in "Ns Foo 1.0".
        ComponentDisplayName displayName = new ComponentDisplayName().setName(name);
        if (namespace != null && !namespace.isEmpty()) {
            displayName.add(NAMESPACE_LABEL, namespace).add(" ");
        }
        displayName.add(NAME_LABEL, name).add(" ").add(VERSION_LABEL, version);
        return displayName;
    }

    public static ComponentDisplayName fromIdentifier(ComponentIdentifier componentIdentifier) {
        if (componentIdentifier == null) {
            return null;
        }
        // Maven is tested through isMaven before any format string comparison.
        if (componentIdentifier.isMaven()) {
            return fromGavec(componentIdentifier.get("groupId"),
                    componentIdentifier.get("artifactId"),
                    componentIdentifier.get("version"),
                    componentIdentifier.get("extension"),
                    componentIdentifier.get("classifier"));
        }
        // The literals sit on the left of equals, so a null format skips every branch and reaches
        // the fallback.
        if ("nuget".equals(componentIdentifier.getFormat())) {
            return fromNuGet(componentIdentifier.get("packageId"),
                    componentIdentifier.get("version"));

        }
        if ("a-name".equals(componentIdentifier.getFormat())) {
            return fromAname(componentIdentifier.get("name"),
                    componentIdentifier.get("version"),
                    componentIdentifier.get("qualifier"));
        }
        if ("pypi".equals(componentIdentifier.getFormat())) {
            return fromPypi(componentIdentifier.get("name"),
                    componentIdentifier.get("version"),
                    componentIdentifier.get("qualifier"),
                    componentIdentifier.get("extension"));
        }
        if ("rpm".equals(componentIdentifier.getFormat())) {
            return fromRpm(componentIdentifier.get("name"),
                    componentIdentifier.get("version"),
                    componentIdentifier.get("architecture"));
        }
        if ("gem".equals(componentIdentifier.getFormat())) {
            return fromRubyGems(componentIdentifier.get("name"),
                    componentIdentifier.get("version"),
                    componentIdentifier.get("platform"));
        }
        if ("golang".equals(componentIdentifier.getFormat())) {
            return fromGolang(componentIdentifier.get("name"),
                    componentIdentifier.get("version"));
        }
        if ("pecoff".equals(componentIdentifier.getFormat())) {
            return fromPecoff(componentIdentifier.get("namespace"),
                    componentIdentifier.get("name"),
                    componentIdentifier.get("version"));
        }
        // fallback: list all coordinates of the identifier
        boolean first = true;
        ComponentDisplayName cdn = new ComponentDisplayName();
        // A separator goes before every coordinate except the first. Keys a and b with values 1
        // and 2 give "1 : 2", each value labeled with its key, in the coordinate map's iteration
        // order.
        for (Map.Entry<String, String> coordinate : componentIdentifier.getCoordinates().entrySet()) {
            if (!first) {
                cdn.add(" : ");
            }
            first = false;
            cdn.add(coordinate.getKey(), coordinate.getValue());
        }
        return cdn;
    }

}

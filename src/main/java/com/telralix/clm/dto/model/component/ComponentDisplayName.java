/*
 * Builds a component's display text from ordered label-and-value parts, where unlabeled parts act
 * as separators, plus an optional short name.
 */
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;

public class ComponentDisplayName {

    public List<ComponentDisplayNamePart> parts;

    private String name;

    public ComponentDisplayName() {
    }

    public ComponentDisplayName(List<ComponentDisplayNamePart> parts) {
        this.parts = parts;
    }

    /**
     * Creates the part list on first use and returns this, so calls can be chained.
     */
    public ComponentDisplayName add(String label, String value) {
        if (this.parts == null) {
            this.parts = new ArrayList<>();
        }
        this.parts.add(new ComponentDisplayNamePart(label, value));
        return this;
    }

    public ComponentDisplayName add(String value) {
        return add(null, value);
    }

    public ComponentDisplayName setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Falls back to the full joined text when no short name was set.
     */
    public String getName() {
        if (name == null) {
            return toString();
        }
        return name;
    }

    @Override
    public String toString() {
        // Concatenates part values in order, skipping null parts and null values. Parts (Group,
        // g), (null, " : "), (Artifact, a) give "g : a", and a null part list gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (ComponentDisplayNamePart part : parts) {
                if (part != null && part.value != null) {
                    sb.append(part.value);
                }
            }
        }
        return sb.toString();
    }
}

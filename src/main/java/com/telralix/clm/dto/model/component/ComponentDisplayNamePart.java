/*
 * Pairs a label with a value in two public, mutable fields set by the constructor.
 */
package com.telralix.clm.dto.model.component;

public class ComponentDisplayNamePart {

    public String label;

    public String value;

    public ComponentDisplayNamePart(String label, String value) {
        this.label = label;
        this.value = value;
    }
}

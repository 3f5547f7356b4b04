/*
 * Holds one license id string, fixed by the constructor and only read afterwards.
 */
package com.telralix.clm.dto.model;

public class License {

    private final String licenseId;

    public License(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseId() {
        return licenseId;
    }
}

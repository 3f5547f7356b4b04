/*
 * Declares an empty class; no state or behaviour is defined here.
 */
package com.telralix.clm.dto.model.ide;

public class LicenseStatus {
}

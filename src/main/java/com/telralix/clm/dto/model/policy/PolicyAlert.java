/*
 * Declares an empty class holding no fields and defining no methods.
 */
package com.telralix.clm.dto.model.policy;

public class PolicyAlert {
}

/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.telralix.clm.dto.model.component;

public class AnalysisSource {
}

package de.priritor.retransform.config;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Configures one transformation of user attributes.
 */
@NoArgsConstructor
@AllArgsConstructor
public class AttributeTransformationConfig {
	/**
	 * The attribute the transformation writes
	 */
	public String attribute;
	/**
	 * Computes the attribute's value
	 */
	public String expression;
}

/*
 * Checks each attribute transformation for a non-empty attribute and expression, collecting all
 * errors in one result.
 */
package de.priritor.retransform.config;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Validates attribute transformation configurations.
 */
@Component
public class AttributeTransformationConfigValidator {

	/**
	 * One error for every transformation without an attribute or an expression.
	 */
	public ValidationResult validate(List<AttributeTransformationConfig> configs) {
		ValidationResult vr = ValidationResult.create();
		for (int i = 0; i < configs.size(); i++) {
			// Messages count transformations from 1, so index 0 is reported as Transformation 1.
			// An empty list gives a result with no errors.
			if (StringUtil.isNullOrEmpty(configs.get(i).attribute) || StringUtil.isNullOrEmpty(configs.get(i).expression)) {
				vr.addError("Transformation " + (i + 1) + " needs an attribute and an expression");
			}
		}
		return vr;
	}
}

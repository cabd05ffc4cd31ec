package com.obrivio.common.util.csv;

import com.obrivio.common.util.csv.validators.MaskValidator;

/**Finds the validator for a validation rule
*/
public final class TokenValidatorUtils {

	private TokenValidatorUtils() {
	}

	/**
	 * "date" and "mask" give a MaskValidator; any other rule name gives null.
	 */
	public static TokenValidator lookup(String test) {
		// Each call returns a new validator. Any other name, such as "range", gives null.
		if("date".equals(test) || "mask".equals(test)) return new MaskValidator();
		return null;
	}
}

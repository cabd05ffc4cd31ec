package com.obrivio.common.util.csv;

import com.obrivio.common.exception.ValidationError;

import java.util.Properties;

/**Validation object class
* Must be overwriten for each concrete validator
*/
public abstract class TokenValidator {

	/**
	 * Reject by throwing. code is the rule name; params may be null.
	 */
	public abstract void validate(String code, String value, Properties params) throws ValidationError;
	
}

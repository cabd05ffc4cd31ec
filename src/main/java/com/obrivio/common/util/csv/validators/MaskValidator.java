package com.obrivio.common.util.csv.validators;

import com.obrivio.common.exception.ValidationError;
import com.obrivio.common.util.csv.TokenValidator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Validator for validating a value as a date or a value comply with a pattern.
 */
public class MaskValidator extends TokenValidator {

    /**
     * Key in the parameters that holds the date pattern for the "date" test and the regular
     * expression for the "mask" test.
     */
    public static final String FORMAT = "format";


    public void validate(String test, String token, Properties parameters) throws ValidationError {

        boolean resultOK = true;

        // Only "date" and "mask" are known tests. Any other name throws ValidationError with code
        // 0 before the token is checked.
        if (test.equals("date"))
            resultOK = validateDate(token, parameters);
        else if (test.equals("mask"))
            resultOK = validateMask(token, parameters);
        else
            throw new ValidationError(0, test);

        if (!resultOK)
            throw new ValidationError(test, token);
    }


    protected boolean validateDate(String token, Properties parameters) {

        String datePattern = parameters != null ? parameters.getProperty(FORMAT) : null;

        // A null token, null parameters or a missing or empty format counts as an invalid value, not as an error.
        if (token != null && datePattern != null && datePattern.length() > 0) {

            SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
            // Strict parsing, so an out-of-range field such as month 13 fails instead of rolling
            // over into the next year.
            formatter.setLenient(false);

            // The whole token must be parsed; trailing characters make it invalid.
            ParsePosition position = new ParsePosition(0);
            if (formatter.parse(token, position) != null && position.getIndex() == token.length())
                return true;
        }

        return false;
    }


    protected boolean validateMask(String token, Properties parameters) {

        String mask = parameters != null ? parameters.getProperty(FORMAT) : null;

        // A null token, null parameters or a missing or empty mask makes the token fail.
        if (token != null && mask != null && mask.length() > 0) {
            Pattern pattern = Pattern.compile(mask);
            Matcher matcher = pattern.matcher(token);
            // matches() requires the whole token to match the mask, not just a part of it.
            return matcher.matches();
        }

        return false;
    }
}

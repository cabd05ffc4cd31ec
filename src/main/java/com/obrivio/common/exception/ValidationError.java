package com.obrivio.common.exception;

/**
 A token that failed a validation test, or a test that could not be run.
 */
public class ValidationError extends CommonException {

    /**
     Code of the error when the test could not be run, -1 when the token failed the test.
     <br>0 - the validator does not know the test
     <br>1 - no validator is found for the test
     */
    private int code = -1;

    private String test;

    private String token;

    /**
     * 0 means not set, and then the line number is left out of the message.
     */
    private int number = 0;

    private String line;

    private String propertyName;

    /**
     * 0 means not set, and then the token number is left out of the message.
     */
    private int tokenNumber = 0;


    /**
     The test could not be run.
     @param code 0 if the validator does not know the test, 1 if no validator is found for it.
     @param test Name of the test.
     */
    public ValidationError(int code, String test) {
        this.code = code;
        this.test = test;
    }


    /**
     The token failed the test.
     @param test Name of the test.
     @param token Value that failed it.
     */
    public ValidationError(String test, String token) {
        this.test = test;
        this.token = token;
    }


    /**
     @param number Number of the data line, from 1.
     */
    public void setNumber(int number) {
        this.number = number;
    }


    public void setLine(String line) {
        this.line = line;
    }


    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }


    /**
     @param tokenNumber Number of the token in the line, from 1.
     */
    public void setTokenNumber(int tokenNumber) {
        this.tokenNumber = tokenNumber;
    }


    public String getMessage() {
        StringBuffer sb = new StringBuffer("Validation failed ");
        if (number > 0) sb.append("on line ").append(number).append(" ");
        if (tokenNumber > 0) sb.append("at token ").append(tokenNumber).append(" ");
        if (propertyName != null) sb.append("(property '").append(propertyName).append("') ");
        // Any code other than 0 or 1, including the default -1, is reported as a failed token.
        if (code == 0) sb.append("due to error 0: unknown test '").append(test).append("'");
        else if (code == 1) sb.append("due to error 1: no validator for test '").append(test).append("'");
        else sb.append("due to test '").append(test).append("' on value '").append(token).append("'");
        if (line != null) sb.append(", line: ").append(line);
        return sb.toString();
    }
}

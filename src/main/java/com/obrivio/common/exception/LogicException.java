package com.obrivio.common.exception;

/**
 Wrong use of the library by its caller, such as arguments that don't fit together.
 */
public class LogicException extends CommonException {

    /**
     * Takes only a message, so no cause is ever attached to this error.
     */
    public LogicException(String message) {
        super(message);
    }
}

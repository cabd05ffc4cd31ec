/*
 * Checked exception base; each constructor hands its message, its cause or both to Exception, and
 * takes the cause first when both are given.
 */
package com.obrivio.common.exception;

/**
 Base of the library's checked exceptions.
 */
public class CommonException extends Exception {

    public CommonException() {
    }


    public CommonException(String message) {
        super(message);
    }


    public CommonException(Throwable cause, String message) {
        super(message, cause);
    }


    public CommonException(Throwable cause) {
        super(cause);
    }
}

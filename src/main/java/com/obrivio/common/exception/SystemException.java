package com.obrivio.common.exception;

/**
 Failure of the system or of the environment: a class, method, file or stream that can't be used.
 The original exception is kept as the cause.
 */
public class SystemException extends CommonException {

    public SystemException(String message) {
        super(message);
    }


    /**
     * The cause is the failure that made the class, file or stream unusable.
     */
    public SystemException(Throwable cause, String message) {
        super(cause, message);
    }


    /**
     * The message is taken from the cause, as Throwable does when no message is given.
     */
    public SystemException(Throwable cause) {
        super(cause);
    }
}

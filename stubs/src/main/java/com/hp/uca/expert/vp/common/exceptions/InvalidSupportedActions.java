package com.hp.uca.expert.vp.common.exceptions;

/**
 * Stand-in for the shared library's InvalidSupportedActions exception.
 */
public class InvalidSupportedActions extends Exception {

    /** Creates the exception with a message. */
    public InvalidSupportedActions(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public InvalidSupportedActions(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.hp.uca.expert.vp.common.exceptions;

/**
 * Stand-in for the shared library's InvalidSupportedTroubleTicketActions exception.
 */
public class InvalidSupportedTroubleTicketActions extends Exception {

    /** Creates the exception with a message. */
    public InvalidSupportedTroubleTicketActions(String message) {
        super(message);
    }

    /** Creates the exception with a message and its cause. */
    public InvalidSupportedTroubleTicketActions(String message, Throwable cause) {
        super(message, cause);
    }
}

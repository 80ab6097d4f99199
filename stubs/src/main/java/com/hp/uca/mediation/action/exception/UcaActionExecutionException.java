package com.hp.uca.mediation.action.exception;

/**
 * Stand-in for the engine's action execution error. Raised when an action cannot be sent for
 * execution.
 */
public class UcaActionExecutionException extends Exception {

    public UcaActionExecutionException(String message) {
        super(message);
    }
}

package com.hp.uca.mediation.action.exception;

/**
 * Stand-in for the engine's action initialization error. Raised when an action cannot be built.
 */
public class UcaActionInitializationException extends Exception {

    public UcaActionInitializationException(String message) {
        super(message);
    }
}

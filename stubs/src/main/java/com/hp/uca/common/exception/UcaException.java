package com.hp.uca.common.exception;

/**
 * Stand-in for the engine's generic checked exception. The plug-in throws it when its processing
 * cannot go on.
 */
public class UcaException extends Exception {

    public UcaException(String message) {
        super(message);
    }
}

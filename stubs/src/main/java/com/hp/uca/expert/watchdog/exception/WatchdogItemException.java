package com.hp.uca.expert.watchdog.exception;

/**
 * Stand-in for the engine's watchdog error. Raised when a watchdog item cannot be created.
 */
public class WatchdogItemException extends Exception {

    /** Creates the exception with its message. */
    public WatchdogItemException(String message) {
        super(message);
    }
}

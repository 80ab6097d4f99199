package com.hp.uca.expert.watchdog.exception;

/**
 * Stand-in for the engine's watchdog error. Raised when a watchdog item cannot be created.
 */
public class WatchdogItemException extends Exception {

    public WatchdogItemException(String message) {
        super(message);
    }
}

package com.hp.uca.common.trace;

import org.slf4j.Logger;

/**
 * Stand-in for the engine's trace helper. It writes method entry, exit and error lines to the
 * caller's logger.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /** Traces the entry of a method with its arguments. */
    public static void enter(Logger log, String method, String args) {
        log.trace("> " + method + "(" + args + ")");
    }

    /** Traces the exit of a method. */
    public static void exit(Logger log, String method) {
        log.trace("< " + method);
    }

    /** Traces the exit of a method with its result. */
    public static void exit(Logger log, String method, String result) {
        log.trace("< " + method + " = " + result);
    }

    /** Traces a step inside a method. */
    public static void method(Logger log, String method, String args) {
        log.trace(method + "(" + args + ")");
    }

    /** Logs the message as an error, and the stack trace at debug level. */
    public static void logErrorDebug(Logger log, String message, Throwable t) {
        log.error(message);
        log.debug(message, t);
    }
}

package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's X.733 perceived severity. Declared from lowest to highest, so
 * compareTo orders severities.
 */
public enum PerceivedSeverity {
    CLEAR, INDETERMINATE, WARNING, MINOR, MAJOR, CRITICAL
}

package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's X.733 problem state. Whether a trouble ticket or operator handles the
 * alarm.
 */
public enum ProblemState {
    NOT_HANDLED, HANDLED, CLOSED
}

package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's X.733 operator state. How far an operator has taken the alarm.
 */
public enum OperatorState {
    NOT_ACKNOWLEDGED, ACKNOWLEDGED, TERMINATED
}

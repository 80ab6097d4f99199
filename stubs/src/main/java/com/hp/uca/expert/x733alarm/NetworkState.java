package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's X.733 network state. Whether the network has cleared the alarm.
 */
public enum NetworkState {
    NOT_CLEARED, CLEARED
}

package com.hp.uca.expert.vp.im.config;

/**
 * Stand-in for the shared library's selection mode. It tells which alarm of a group a problem
 * alarm attribute is taken from.
 */
public enum SelectionMode {
    HIGHEST, OLDEST, LATEST, TRIGGER, HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED, HIGHEST_NON_TERMINATED_NON_CLEARED
}

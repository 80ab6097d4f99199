package com.hp.uca.expert.vp.im.config;

/**
 * Stand-in for the shared library's trouble-ticket propagation policy. It tells which alarms of
 * a group a trouble ticket is propagated to.
 */
public enum TroubleTicketPropagationPolicy {
    NONE,
    TO_MASTER_ALARM,
    TO_ALL_SUB_ALARMS,
    TO_ALL_SUB_ALARMS_INCLUDING_PROBLEM_ALARM,
    TO_ALL_TICKETABLE_SUB_ALARMS,
    TO_ALL_TICKETABLE_SUB_ALARMS_INCLUDING_PROBLEM_ALARM,
    TO_ALL_NON_CLEARED_SUB_ALARMS
}

package com.hp.uca.expert.vp.common.services;

import com.hp.uca.expert.group.Group;

/**
 * Stand-in for the shared library's cache service.
 */
public final class IM_Service_Cache {

    private static final String INTERNAL_ALARM_WATCHDOG_ITEM = "InternalAlarmWatchdogItem";
    private static final String MASTER_ALARM_WATCHDOG_ITEM = "MasterAlarmWatchdogItem";

    private IM_Service_Cache() {
    }

    /** @return the watchdog item id for the internal alarm conversion, null when none */
    public static Integer getInternalAlarmWatchdogItem(Group group) {
        return (Integer) group.getVar().get(INTERNAL_ALARM_WATCHDOG_ITEM);
    }

    /** Stores the watchdog item id for the internal alarm conversion; null removes it. */
    public static void setInternalAlarmWatchdogItem(Group group, Integer watchdogItemId) {
        set(group, INTERNAL_ALARM_WATCHDOG_ITEM, watchdogItemId);
    }

    /** @return the watchdog item id for the problem alarm creation, null when none */
    public static Integer getMasterAlarmWatchdogItem(Group group) {
        return (Integer) group.getVar().get(MASTER_ALARM_WATCHDOG_ITEM);
    }

    /** Stores the watchdog item id for the problem alarm creation; null removes it. */
    public static void setMasterAlarmWatchdogItem(Group group, Integer watchdogItemId) {
        set(group, MASTER_ALARM_WATCHDOG_ITEM, watchdogItemId);
    }

    private static void set(Group group, String var, Integer watchdogItemId) {
        if (watchdogItemId == null) {
            group.getVar().remove(var);
        } else {
            group.getVar().put(var, watchdogItemId);
        }
    }
}

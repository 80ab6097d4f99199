package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.common.util.AlarmChecker;
import com.hp.uca.expert.vp.pd.services.PD_Service_Group;
import com.hp.uca.expert.x733alarm.OperatorState;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time stamps of a group, kept in the group vars, that the clearance delays are measured from. A
 * time of 0 means "not recorded".
 */
public final class PD_TimeStamp {

    private static final Logger LOG = LoggerFactory.getLogger(PD_TimeStamp.class);

    /**
     * Each sub-alarm key also has a companion var, the key plus ".Alarms", holding the identifiers
     * of the alarms currently in that state.
     */
    private static final String SUB_ALARM_CLEARED = "TS.LastSubAlarmCleared";
    private static final String SUB_ALARM_TERMINATED = "TS.LastSubAlarmTerminated";
    private static final String TRIGGER_CLEARED = "TS.TriggerCleared";
    private static final String TRIGGER_TERMINATED = "TS.TriggerTerminated";
    private static final String LAST_TRIGGER_CLEARED = "TS.LastTriggerCleared";
    private static final String LAST_TRIGGER_TERMINATED = "TS.LastTriggerTerminated";
    private static final String LAST_VALID_CLEARANCE_CONDITION = "TS.LastValidClearanceCondition";

    /**
     * Default constructor.
     */
    private PD_TimeStamp() {
    }

    /**
     * Update the time stamps of the group from the states of one of its alarms: an alarm that
     * becomes cleared (terminated) records now as last sub-alarm cleared (terminated) time, and as
     * last trigger cleared (terminated) time when it is a potential trigger; later changes of the
     * cleared (terminated) alarm record nothing. The group trigger records the first time it is
     * found cleared (terminated), and loses it when it is active again.
     *
     * @param group
     *            the group.
     * @param alarm
     *            an alarm of the group.
     */
    static void updateGroupTimeStamps(Group group, Alarm alarm) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "updateGroupTimeStamps()", String.format("[%s][%s]", group.getName(), alarm.getIdentifier()));
        }
        // Cleared and terminated are tracked independently, each with its own keys and its own set
        // of alarms.
        update(group, alarm, AlarmChecker.CLEARED.test(alarm), SUB_ALARM_CLEARED, LAST_TRIGGER_CLEARED, TRIGGER_CLEARED);
        update(group, alarm, alarm.getOperatorState() == OperatorState.TERMINATED, SUB_ALARM_TERMINATED, LAST_TRIGGER_TERMINATED, TRIGGER_TERMINATED);
    }

    private static void update(Group group, Alarm alarm, boolean reached, String subAlarmKey, String lastTriggerKey, String triggerKey) {
        final boolean isTrigger = alarm == group.getTriggerEvent();
        @SuppressWarnings("unchecked")
        final Set<String> reachedBy = (Set<String>) group.getVar().computeIfAbsent(subAlarmKey + ".Alarms", k -> new HashSet<String>());
        if (reached) {
            // One value of now is shared by every time stamp written in this call.
            final Long now = System.currentTimeMillis();
            // add returns false while the alarm is still recorded as in this state. A further
            // change of an alarm that is still cleared or terminated therefore moves no time
            // stamp.
            if (reachedBy.add(alarm.getIdentifier())) {
                group.getVar().put(subAlarmKey, now);
                if (PD_Service_Group.isMatchingPotentialTriggerAlarm(alarm, group)) {
                    group.getVar().put(lastTriggerKey, now);
                }
            }
            // get gives 0 when the key is absent, so only the first time the trigger is found in
            // this state is kept.
            if (isTrigger && get(group, triggerKey) == 0L) {
                group.getVar().put(triggerKey, now);
            }
        }
        else {
            // Leaving the state forgets the alarm, so a later return to it records a new time. The
            // sub-alarm and last-trigger stamps already written stay.
            reachedBy.remove(alarm.getIdentifier());
            if (isTrigger) {
                // Removing the trigger stamp lets the next clearance or termination of the trigger
                // be recorded again.
                group.getVar().remove(triggerKey);
            }
        }
    }

    private static long get(Group group, String key) {
        final Object time = group.getVar().get(key);
        // An absent key reads as 0, the "not recorded" value. A stored value is cast to Long, the
        // type that update and setLastValidClearanceConditionTime write.
        return time == null ? 0L : (Long) time;
    }

    public static long getLastValidClearanceConditionTime(Group group) {
        return get(group, LAST_VALID_CLEARANCE_CONDITION);
    }

    public static void setLastValidClearanceConditionTime(Group group, long time) {
        group.getVar().put(LAST_VALID_CLEARANCE_CONDITION, time);
    }

    public static long getLastSubAlarmClearedTime(Group group) {
        return get(group, SUB_ALARM_CLEARED);
    }

    public static long getLastSubAlarmTerminatedTime(Group group) {
        return get(group, SUB_ALARM_TERMINATED);
    }

    public static long getTriggerClearedTime(Group group) {
        return get(group, TRIGGER_CLEARED);
    }

    public static long getTriggerTerminatedTime(Group group) {
        return get(group, TRIGGER_TERMINATED);
    }

    public static long getLastTriggerClearedTime(Group group) {
        return get(group, LAST_TRIGGER_CLEARED);
    }

    public static long getLastTriggerTerminatedTime(Group group) {
        return get(group, LAST_TRIGGER_TERMINATED);
    }
}

package com.hp.uca.expert.vp.common.util;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stand-in for the shared library's alarm checker. It holds alarm predicates and runs them over
 * the alarms of a group (a copy of its alarm list, so consumers may change the group).
 */
public final class AlarmChecker {

    /** Accepts every alarm. */
    public static final Predicate<Alarm> TRUE = alarm -> true;

    /** Accepts alarms whose network state is CLEARED. */
    public static final Predicate<Alarm> CLEARED = alarm -> alarm.getNetworkState() == NetworkState.CLEARED;

    /** Accepts alarms that are not cleared. */
    public static final Predicate<Alarm> NCLEARED = CLEARED.negate();

    /** Accepts alarms that are cleared or whose operator state is TERMINATED. */
    public static final Predicate<Alarm> CLEARED_OR_TERMINATED = CLEARED.or(alarm -> alarm.getOperatorState() == OperatorState.TERMINATED);

    private AlarmChecker() {
    }

    /** Gives each alarm of the group that passes the tester to the consumer. */
    public static void forAlarms(Group group, Predicate<Alarm> tester, Consumer<Alarm> consumer) {
        forAlarms(group, tester, (alarm, context) -> consumer.accept(alarm), null);
    }

    /** Gives each alarm of the group that passes the tester to the consumer, with the context. */
    public static <T> void forAlarms(Group group, Predicate<Alarm> tester, AlarmConsumer<T> consumer, T context) {
        for (Alarm alarm : group.getAlarmList()) {
            if (tester.test(alarm)) {
                consumer.accept(alarm, context);
            }
        }
    }

    /** @return true when every alarm of the group passes the tester (also when there is none) */
    public static boolean checkAlarms(Group group, Predicate<Alarm> tester) {
        return !checkOneAlarm(group, tester.negate());
    }

    /** @return true when at least one alarm of the group passes the tester */
    public static boolean checkOneAlarm(Group group, Predicate<Alarm> tester) {
        for (Alarm alarm : group.getAlarmList()) {
            if (tester.test(alarm)) {
                return true;
            }
        }
        return false;
    }

    /** @return true when every alarm of the group is cleared (also when there is none) */
    public static boolean checkAllCleared(Group group) {
        return checkAlarms(group, CLEARED);
    }
}

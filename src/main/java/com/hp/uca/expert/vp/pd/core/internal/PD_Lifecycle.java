package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.interfaces.CommonActions.KV;
import com.hp.uca.expert.vp.common.services.IM_Service_InternalAlarm;
import com.hp.uca.expert.vp.im.config.KeyValue;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_Action;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Problem alarm life cycle: refresh of its attributes and clearance.
 */
public final class PD_Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Lifecycle.class);

    /**
     * Default constructor.
     */
    private PD_Lifecycle() {
    }

    /**
     * Update the public problem alarm of the group with the attributes that the Refresh.ProblemAlarm
     * tags ask for (severity, additional text, event time, other attributes), when they changed.
     *
     * @param scenario
     *            the scenario.
     * @param group
     *            the group.
     * @param problem
     *            the problem of the group.
     */
    static void refreshProblemAlarm(Scenario scenario, Group group, ProblemInterface problem) {
        final Alarm pa = group.getProblemAlarm();
        // A problem alarm that is missing or not public is never refreshed.
        if (!IM_Service_InternalAlarm.isPublicNotNull(pa)) {
            return;
        }
        final Event trigger = group.getTriggerEvent();
        final List<KV> attributes = new ArrayList<>();
        if (problem.isRefreshProblemAlarmSeverity(trigger)) {
            final PerceivedSeverity severity = PD_Service_ProblemAlarm.calculateSeverity(group, problem, null);
            // String forms are compared, so an alarm without a severity (read as "null") differs
            // from any computed severity. A null computed severity is skipped.
            addIfChanged(attributes, "PerceivedSeverity", severity == null ? null : severity.toString(), String.valueOf(pa.getPerceivedSeverity()));
        }
        if (problem.isRefreshProblemAlarmAdditionalText(trigger)) {
            addIfChanged(attributes, "AdditionalText", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null), pa.getAdditionalText());
        }
        if (problem.isRefreshProblemAlarmEventTime(trigger)) {
            // Times are compared as millisecond strings. For example, a computed 1000 against a
            // current 1000 adds nothing.
            addIfChanged(attributes, "EventTime", String.valueOf(PD_Service_ProblemAlarm.calculateEventTime(group, problem, null)),
                    String.valueOf(pa.getTimeInMilliseconds()));
        }
        if (problem.isRefreshProblemAlarmCustomFields(trigger)) {
            for (KeyValue kv : PD_Service_ProblemAlarm.getKeyValues(problem, trigger).getKv()) {
                // A custom field the alarm lacks counts as changed whenever the mapping gives a
                // value.
                addIfChanged(attributes, kv.getKey(), MapperUtils.doMapping(trigger, group, kv.getValue()), pa.getCustomFields().get(kv.getKey()));
            }
        }
        // All changed attributes go out in one update, and none is sent when nothing differs.
        if (!attributes.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Refresh ProblemAlarm [%s] of group [%s]", pa.getIdentifier(), group.getName()));
            }
            PD_Service_Action.updateAlarm(scenario, pa, problem, attributes);
        }
    }

    private static void addIfChanged(List<KV> attributes, String name, String value, String current) {
        // A null value never clears an attribute. It only means there is nothing to send.
        if (value != null && !Objects.equals(value, current)) {
            attributes.add(new KV(name, value));
        }
    }

    /**
     * Clear the problem alarm of the group when it has to be cleared. While the problem alarm is
     * still awaited, clearance is computed when it is attached. Otherwise the group is checked
     * again when the next of its clearance delays ends.
     *
     * @param group
     *            the group.
     */
    static void computeProblemAlarmClearance(Group group) throws Exception {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "computeProblemAlarmClearance()", group.getName());
        }
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        final ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();
        final Alarm pa = group.getProblemAlarm();
        if (pa == null) {
            // The group is marked so clearance is computed once the alarm is attached. Any other
            // value of "problemAlarm" is left as it is.
            if ("pending".equals(group.getVar().get("problemAlarm"))) {
                group.getVar().put("problemAlarm", "computeClearance");
            }
            return;
        }
        final boolean toClear = pb.calculateIfProblemAlarmhasToBeCleared(group);
        // The flag makes clearAlarm run once per clearance. It is reset when the condition turns
        // false, so a later clearance clears again.
        if (toClear && !group.isMasterClearanceOnGoing()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Clear ProblemAlarm [%s] of group [%s]", pa.getIdentifier(), group.getName()));
            }
            PD_Service_Action.clearAlarm(scenario, pa, pb);
        }
        group.setMasterClearanceOnGoing(toClear);

        if (!toClear) {
            final long next = nextEndOfClearanceDelay(group, pb);
            if (next > 0L) {
                // A 200 ms margin makes the check run after the delay has ended. For example, an
                // end at 10000 is checked at 10200.
                checkGroupAt(group, next + 200, "Clearance delay");
            }
        }
    }

    /**
     * @return the first time to come when a clearance delay of the group ends, or 0 when none is
     *         to come. Clearance.Delay may be measured from each of the times below (the condition
     *         names which); each Clearance.Delay.After… delay from its own. Unrecorded times are
     *         skipped.
     */
    private static long nextEndOfClearanceDelay(Group group, ProblemInterface pb) {
        final Event trigger = group.getTriggerEvent();
        final long ref = group.getRefTimeMillisecond();
        // Each time pairs with the delay at the same index, so both arrays must keep the same
        // order. The end of the time window is ref plus TimeWindowAfter, with null read as 0.
        final long[] times = {ref, ref + Objects.requireNonNullElse(pb.getTimeWindowAfter(trigger), 0L),
                PD_TimeStamp.getLastSubAlarmClearedTime(group), PD_TimeStamp.getLastSubAlarmTerminatedTime(group),
                PD_TimeStamp.getTriggerClearedTime(group), PD_TimeStamp.getTriggerTerminatedTime(group),
                PD_TimeStamp.getLastTriggerClearedTime(group), PD_TimeStamp.getLastTriggerTerminatedTime(group),
                PD_TimeStamp.getLastValidClearanceConditionTime(group)};
        final Long[] delays = {pb.getClearanceDelayAfterEventTime(trigger), pb.getClearanceDelayAfterEndOfTimeWindow(trigger),
                pb.getClearanceDelayAfterLastCleared(trigger), pb.getClearanceDelayAfterLastTerminated(trigger),
                pb.getClearanceDelayAfterTriggerIsCleared(trigger), pb.getClearanceDelayAfterTriggerIsTerminated(trigger),
                pb.getClearanceDelayAfterLastTriggerIsCleared(trigger), pb.getClearanceDelayAfterLastTriggerIsTerminated(trigger),
                pb.getClearanceDelayAfterLastValidCondition(trigger)};
        final long now = System.currentTimeMillis();
        long next = 0L;
        for (int i = 0; i < times.length; i++) {
            // Each time is tried with the general Clearance.Delay and with its own delay. For
            // example, with ref = 1000, now = 1500, Clearance.Delay = 1000 and AfterEventTime =
            // 300: 1300 is past, so 2000 is kept.
            for (Long delay : new Long[] {pb.getClearanceDelay(trigger), delays[i]}) {
                // A time of 0 is unrecorded. A null or non-positive delay is skipped. Only ends
                // still to come count, and the earliest is kept.
                if (times[i] != 0L && delay != null && delay > 0L && times[i] + delay > now && (next == 0L || times[i] + delay < next)) {
                    next = times[i] + delay;
                }
            }
        }
        return next;
    }

    /**
     * Schedule a check of the group at that time (a watchdog item), unless the time is past or a
     * check of that name is already scheduled for it.
     *
     * @param group
     *            the group.
     * @param time
     *            the time of the check.
     * @param name
     *            what the check is for, also the group var that holds its time.
     */
    static void checkGroupAt(Group group, long time, String name) {
        final long delay = time - System.currentTimeMillis();
        // The var holds the time already scheduled under this name, so the same time is not
        // scheduled twice. A new time adds an item and cancels none.
        if (delay > 0L && !Long.valueOf(time).equals(group.getVar().get(name))) {
            try {
                ScenarioThreadLocal.getScenario().createWatchdogItem(delay, group, false, name + " for group " + group.getName(), true);
                // The var is set only after the item is created, so a failed creation is tried
                // again on the next call.
                group.getVar().put(name, time);
            }
            catch (WatchdogItemException e) {
                // A failure is only logged, so no check comes for that time unless this is called
                // again.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(e.getMessage());
                }
            }
        }
    }
}

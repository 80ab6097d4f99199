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
        if (!IM_Service_InternalAlarm.isPublicNotNull(pa)) {
            return;
        }
        final Event trigger = group.getTriggerEvent();
        final List<KV> attributes = new ArrayList<>();
        if (problem.isRefreshProblemAlarmSeverity(trigger)) {
            final PerceivedSeverity severity = PD_Service_ProblemAlarm.calculateSeverity(group, problem, null);
            addIfChanged(attributes, "PerceivedSeverity", severity == null ? null : severity.toString(), String.valueOf(pa.getPerceivedSeverity()));
        }
        if (problem.isRefreshProblemAlarmAdditionalText(trigger)) {
            addIfChanged(attributes, "AdditionalText", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null), pa.getAdditionalText());
        }
        if (problem.isRefreshProblemAlarmEventTime(trigger)) {
            addIfChanged(attributes, "EventTime", String.valueOf(PD_Service_ProblemAlarm.calculateEventTime(group, problem, null)),
                    String.valueOf(pa.getTimeInMilliseconds()));
        }
        if (problem.isRefreshProblemAlarmCustomFields(trigger)) {
            for (KeyValue kv : PD_Service_ProblemAlarm.getKeyValues(problem, trigger).getKv()) {
                addIfChanged(attributes, kv.getKey(), MapperUtils.doMapping(trigger, group, kv.getValue()), pa.getCustomFields().get(kv.getKey()));
            }
        }
        if (!attributes.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Refresh ProblemAlarm [%s] of group [%s]", pa.getIdentifier(), group.getName()));
            }
            PD_Service_Action.updateAlarm(scenario, pa, problem, attributes);
        }
    }

    private static void addIfChanged(List<KV> attributes, String name, String value, String current) {
        if (value != null && !Objects.equals(value, current)) {
            attributes.add(new KV(name, value));
        }
    }

    /**
     * Clear the problem alarm of the group when it has to be cleared. While the problem alarm is
     * still awaited, clearance is computed when it is attached. When the clearance condition has
     * just become valid, the group is checked again once the clearance delay is over.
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
            if ("pending".equals(group.getVar().get("problemAlarm"))) {
                group.getVar().put("problemAlarm", "computeClearance");
            }
            return;
        }
        final long validSince = PD_TimeStamp.getLastValidClearanceConditionTime(group);
        final boolean toClear = pb.calculateIfProblemAlarmhasToBeCleared(group);
        if (toClear && !group.isMasterClearanceOnGoing()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Clear ProblemAlarm [%s] of group [%s]", pa.getIdentifier(), group.getName()));
            }
            PD_Service_Action.clearAlarm(scenario, pa, pb);
        }
        group.setMasterClearanceOnGoing(toClear);

        if (!toClear && validSince == 0L && PD_TimeStamp.getLastValidClearanceConditionTime(group) != 0L) {
            final long delay = PD_Service_ProblemAlarm.computeDelayForClearance(group.getTriggerEvent(), pb);
            if (delay > 0L) {
                try {
                    scenario.createWatchdogItem(delay + 200, group, false, "Clearance delay for group " + group.getName(), true);
                }
                catch (WatchdogItemException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(e.getMessage());
                    }
                }
            }
        }
    }
}

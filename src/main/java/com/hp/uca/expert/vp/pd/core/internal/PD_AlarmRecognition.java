package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alarm management.
 * This class contains internal methods for alarm matching, the alarm twin of PD_EventRecognition:
 * roles are kept as Qualifier in the scenario's groups, and the filter tags Trigger, SubAlarm,
 * ProblemAlarm and Candidate of a problem gate its criteria.
 */
public final class PD_AlarmRecognition {

    private static final Logger LOG = LoggerFactory.getLogger(PD_AlarmRecognition.class);

    /**
     * Default constructor.
     */
    private PD_AlarmRecognition() {
    }

    /**
     * Compute all problem infos that are linked to an alarm, as for any event.
     *
     * @see PD_EventRecognition#computeProblemInfos(ProblemContext, com.hp.uca.expert.event.Event)
     */
    static List<ProblemInfo> computeProblemInfos(ProblemContext problemContext, Alarm alarm) throws Exception {
        // An alarm is matched like any event. Only the filter checks below are specific to alarms.
        return PD_EventRecognition.computeProblemInfos(problemContext, alarm);
    }

    /**
     * Check if the alarm passed the filter of the problem with the given role tag.
     */
    private static boolean hasTag(Alarm alarm, String problemName, Qualifier tag) {
        // The map is keyed by problem name. With no entry the alarm passed no filter of that
        // problem, so no tag matches.
        final Set<String> tags = alarm.getPassingFiltersTags().get(problemName);
        return tags != null && tags.contains(tag.toString());
    }

    /**
     * Check, through the problem matching cache, if the alarm passed the filter of the problem
     * with the given role tag.
     */
    private static boolean isMatching(Alarm alarm, ProblemContext problemContext, EventQualifier cacheKey, Qualifier tag) {
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isMatching;
        // The cache answers in three ways. NoEvent means known not to match, and UnknownEvent
        // means not computed yet. Any other answer means known to match. Only the unknown case
        // reads the tags.
        switch (scenario.getGroups().isProblemMatching(problemContext, alarm, cacheKey)) {
            case NoEvent:
                isMatching = false;
                break;
            case UnknownEvent:
                isMatching = hasTag(alarm, problemContext.getName(), tag);
                // The result is stored under this problem, alarm and cache key, so later calls for
                // the same triple skip the tag lookup.
                scenario.getGroups().setProblemMatching(problemContext, alarm, cacheKey, Boolean.valueOf(isMatching));
                break;
            default:
                isMatching = true;
                break;
        }
        // The guard keeps String.format from running when trace is off.
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "isMatching()", String.format("[%s][%s][%s] %s", alarm.getIdentifier(), problemContext.getName(), tag, isMatching));
        }
        return isMatching;
    }

    /**
     * @return true if the alarm can open a group of the problem (Trigger filter tag).
     */
    public static boolean isMatchingTriggerAlarm(Alarm alarm, ProblemContext problemContext) {
        return isMatching(alarm, problemContext, EventQualifier.TriggerEvent, Qualifier.Trigger);
    }

    /**
     * @return true if the alarm is a candidate of the problem (Candidate filter tag).
     */
    static boolean isMatchingCandidateAlarm(Alarm alarm, ProblemContext problemContext) {
        return isMatching(alarm, problemContext, EventQualifier.CandidateEvent, Qualifier.Candidate);
    }

    /**
     * Check if the alarm is a SubAlarm of the group: SubAlarm filter tag of the group's problem and
     * the same problem entity; the result is cached per group.
     */
    private static boolean isMatchingSubAlarm(Alarm alarm, Group group) throws Exception {
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isMatching;
        // This cache is per group, not per problem. The entity comparison below depends on the
        // group, so one group's answer cannot serve another.
        switch (scenario.getGroups().isGroupMatching(group, alarm, EventQualifier.SubEvent)) {
            case NoEvent:
                isMatching = false;
                break;
            case UnknownEvent:
                final ProblemContext problemContext = (ProblemContext) group.getProblemContext();
                // The group's problem context must be a ProblemContext and its problem a
                // ProblemDefault. The entity comparison runs only when the SubAlarm tag is
                // present.
                isMatching = hasTag(alarm, problemContext.getName(), Qualifier.SubAlarm)
                        && ((ProblemDefault) problemContext.getProblem()).compareProblemEntities(alarm, group);
                scenario.getGroups().setGroupMatching(group, alarm, EventQualifier.SubEvent, Boolean.valueOf(isMatching));
                break;
            default:
                isMatching = true;
                break;
        }
        return isMatching;
    }

    /**
     * Check if the alarm is a SubAlarm of the group, inside its time window, with no role yet.
     */
    static boolean isMatchingSubAlarmButNotYetAttached(Alarm alarm, Group group) throws Exception {
        // An alarm with any role in the group is rejected before the cache is touched. The cached
        // answer holds no time, so the time window is checked on every call.
        final boolean ret = isNotYetSetAs(alarm, group) && isMatchingSubAlarm(alarm, group)
                && PD_Recognition.isMatchingTimeWindow(alarm, group);
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingSubAlarmButNotYetAttached()", String.format("[%s][%s] %s", alarm.getIdentifier(), group.getName(), ret));
        }
        return ret;
    }

    /**
     * Check if the alarm is the problem alarm of the group and not yet attached as such: an alarm
     * created by problem detection matches when its recognition key names the group; any other when
     * it passed the ProblemAlarm filter of the group's problem for the same problem entity.
     */
    static boolean isMatchingProblemAlarmButNotYetAttached(Alarm alarm, Group group, boolean createdByProblemDetection) throws Exception {
        boolean ret = false;
        // Only an earlier ProblemAlarm role blocks here. Unlike the SubAlarm check, an alarm with
        // another role in the group can still match.
        if (!isSetAsProblemAlarm(alarm, group)) {
            if (createdByProblemDetection) {
                ret = PD_Service_ProblemAlarm.isMatchingProblemAlarmCreatedByProblemDetectionForGroup(ScenarioThreadLocal.getScenario(), alarm, group);
            } else {
                final ProblemContext problemContext = (ProblemContext) group.getProblemContext();
                // This result is not cached, so the tag and entity checks run on every call.
                ret = hasTag(alarm, problemContext.getName(), Qualifier.ProblemAlarm)
                        && ((ProblemDefault) problemContext.getProblem()).compareProblemEntities(alarm, group);
            }
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingProblemAlarmButNotYetAttached()", String.format("[%s][%s] %s", alarm.getIdentifier(), group.getName(), ret));
        }
        return ret;
    }

    private static boolean isSetAs(Alarm alarm, Group group, Qualifier qualifier) {
        // One role is recorded per group and alarm. This checks it for one exact qualifier.
        return ScenarioThreadLocal.getScenario().getGroups().getSetAs(group, alarm) == qualifier;
    }

    /**
     * @return true if the alarm has no role in the group yet.
     */
    static boolean isNotYetSetAs(Alarm alarm, Group group) {
        return isSetAs(alarm, group, Qualifier.No);
    }

    static boolean isSetAsCandidateAlarm(Alarm alarm, Group group) {
        return isSetAs(alarm, group, Qualifier.Candidate);
    }

    /**
     * @return true if the alarm holds the SubAlarm mark in the group, also beside the Trigger mark.
     */
    public static boolean isSetAsSubAlarm(Alarm alarm, Group group) {
        // The role lookup in isSetAs returns only one qualifier, so it would miss a SubAlarm mark
        // held beside the Trigger mark. The per-alarm group list used here finds it.
        return ScenarioThreadLocal.getScenario().getGroups().getGroupsWhereAlarmSetAs(alarm, EnumSet.of(Qualifier.SubAlarm), null)
                .contains(group);
    }

    static boolean isSetAsProblemAlarm(Alarm alarm, Group group) {
        return isSetAs(alarm, group, Qualifier.ProblemAlarm);
    }

    public static boolean isSetAsInheritedAlarm(Alarm alarm, Group group) {
        return isSetAs(alarm, group, Qualifier.Inherited);
    }

    /**
     * Add the alarm to the group's members and record its role.
     */
    private static void setAs(Alarm alarm, Group group, Qualifier qualifier) {
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "setAs()", String.format("[%s][%s][%s]", alarm.getIdentifier(), group.getName(), qualifier));
        }
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        // Membership is added before the role is recorded.
        scenario.getGroups().addAlarmInGroup(alarm, group);
        scenario.getGroups().setSetAs(group, alarm, qualifier);
    }

    public static void setAsCandidate(Alarm alarm, Group group) {
        setAs(alarm, group, Qualifier.Candidate);
    }

    /**
     * Only the qualifier is recorded, as for a TriggerEvent.
     */
    static void setAsTriggerAlarm(Alarm alarm, Group group) {
        // No addAlarmInGroup call is made, so the trigger alarm does not join the group's members
        // here.
        ScenarioThreadLocal.getScenario().getGroups().setSetAs(group, alarm, Qualifier.Trigger);
    }

    static void setAsSubAlarm(Alarm alarm, Group group) {
        setAs(alarm, group, Qualifier.SubAlarm);
    }

    static void setAsProblemAlarm(Alarm alarm, Group group) {
        setAs(alarm, group, Qualifier.ProblemAlarm);
    }

    static void setAsInheritedAlarm(Alarm alarm, Group group) {
        setAs(alarm, group, Qualifier.Inherited);
    }
}

package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.services.IM_Service_Navigation;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation management: flags the alarms and events whose navigation has to be updated, marks
 * candidates, and computes the navigation qualifier from the roles held in the groups.
 */
public final class PD_Navigation {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Navigation.class);

    /**
     * Var key of the alarm holding the epoch time in milliseconds until which its candidate mark
     * lasts.
     */
    private static final String MARK_CANDIDATE_UNTIL = "MarkCandidateUntil";

    /** Alarm roles, the strongest first. */
    private static final List<Qualifier> ALARM_ROLES = Arrays.asList(Qualifier.ProblemAlarm, Qualifier.Trigger, Qualifier.SubAlarm,
            Qualifier.Candidate, Qualifier.Inherited, Qualifier.No);

    /** Event roles, the strongest first. */
    private static final List<EventQualifier> EVENT_ROLES = Arrays.asList(EventQualifier.TriggerEvent, EventQualifier.SubEvent,
            EventQualifier.CandidateEvent, EventQualifier.InheritedEvent, EventQualifier.NoEvent);

    /**
     * Default constructor.
     */
    private PD_Navigation() {
    }

    /**
     * Flag the alarm or event for a navigation update ("NeedNavigationUpdate" var).
     */
    static void needNavigationUpdateTemp(Event event) {
        IM_Service_Navigation.setNavigationUpdate(ScenarioThreadLocal.getScenario(), event);
    }

    /**
     * Mark the alarm as candidate for the MarkCandidate duration of the problem, if any.
     */
    static void markCandidateForDuration(ProblemInterface problem, Alarm alarm) {
        // A null or non-positive duration sets no mark and leaves any earlier mark as it was. A
        // duration of 60000 at time T stores T + 60000.
        final Long duration = problem.getMarkCandidateDuration(alarm);
        if (duration != null && duration > 0L) {
            alarm.getVar().put(MARK_CANDIDATE_UNTIL, System.currentTimeMillis() + duration);
            if (LOG.isTraceEnabled()) {
                LogHelper.method(LOG, "markCandidateForDuration()", alarm.getIdentifier() + " for " + duration + "ms");
            }
        }
    }

    /**
     * @return the strongest role the alarm holds in its groups; Candidate while a candidate mark
     *         lasts; No otherwise.
     */
    public static Qualifier computeNewNavigationQualifier(Alarm alarm) {
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        Qualifier ret = Qualifier.No;
        for (Group group : scenario.getGroups().getGroupsOfAnAlarm(alarm)) {
            final Qualifier role = scenario.getGroups().getSetAs(group, alarm);
            // A smaller index is a stronger role. ret starts at No, the weakest, so the first
            // listed role found replaces it and only stronger ones replace it later.
            if (ALARM_ROLES.indexOf(role) < ALARM_ROLES.indexOf(ret)) {
                ret = role;
            }
        }
        // The mark counts only when no group gives the alarm a role. A mark that has run out is
        // left in the vars and simply no longer matches.
        final Object markedUntil = alarm.getVar().get(MARK_CANDIDATE_UNTIL);
        if (ret == Qualifier.No && markedUntil != null && (Long) markedUntil > System.currentTimeMillis()) {
            ret = Qualifier.Candidate;
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "computeNewNavigationQualifier()", alarm.getIdentifier() + " = " + ret);
        }
        return ret;
    }

    /**
     * @return the strongest role the event holds in its groups, NoEvent when none.
     */
    public static EventQualifier computeNewNavigationQualifier(Event event) {
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        EventQualifier ret = EventQualifier.NoEvent;
        for (Group group : scenario.getGroups().getGroupsOfAnEvent(event)) {
            final EventQualifier role = scenario.getGroups().getSetAs(group, event);
            // Same ordering as for alarms: a smaller index in EVENT_ROLES is a stronger role, and
            // NoEvent is the weakest.
            if (EVENT_ROLES.indexOf(role) < EVENT_ROLES.indexOf(ret)) {
                ret = role;
            }
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "computeNewNavigationQualifier()", event.getIdentifier() + " = " + ret);
        }
        return ret;
    }
}

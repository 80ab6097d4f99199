package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioStatus;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.services.IM_Service_Util;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_Action;
import com.hp.uca.expert.vp.pd.services.PD_Service_Group;
import com.hp.uca.expert.vp.pd.services.PD_Service_InternalProblemAlarm;
import com.hp.uca.expert.vp.pd.services.PD_Service_Navigation;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.vp.pd.services.PD_Service_TroubleTicket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry the engine calls where its rules fire: a new alarm, a new event, a changed alarm, and
 * the check of a group (also when a watchdog item of the group expires). Each entry ends with the
 * checks of the groups concerned and the navigation updates.
 */
public final class ProblemDetection {

    private static final Logger LOG = LoggerFactory.getLogger(ProblemDetection.class);

    /**
     * Collects whether the navigation of the processed alarm or event needs an update.
     */
    public static class ReturnParams {

        /**
         * Only ever goes from false to true. The flag is read after PD_Process has analysed the
         * role.
         */
        private boolean needUpdate;

        ReturnParams() {
        }

        boolean isNeedUpdate() {
            return needUpdate;
        }

        void needUpdate() {
            needUpdate = true;
        }
    }

    /**
     * Default constructor.
     */
    private ProblemDetection() {
    }

    /**
     * A new alarm: a problem alarm created by problem detection is recognised; the alarm is
     * registered for its problems and its role analysed; the groups it opens get the alarms and
     * events declared earlier for their keys.
     *
     * @param alarm
     *            the new alarm, already in the session.
     */
    public static void onNewAlarm(Alarm alarm) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "onNewAlarm()", alarm.getIdentifier());
        }
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        // Stays null unless the alarm is recognised as a problem alarm created by problem
        // detection. It is then passed on to the role analysis.
        String problemOfPbAlarmRecognition = null;
        try {
            if (PD_Service_ProblemAlarm.isMatchingProblemAlarmCreatedByProblemDetection(scenario, alarm)) {
                final String groupName = PD_Service_ProblemAlarm.extractGroupNameFromProblemAlarmCreatedByProblemDetection(scenario, alarm);
                // The group name has the form "<p>problem</p><e>entity</e>", as built by
                // ProblemInfo.getGroupName.
                problemOfPbAlarmRecognition = IM_Service_Util.extractSubString(groupName, "<p>", "</p>");
                final String problemEntity = IM_Service_Util.extractSubString(groupName, "<e>", "</e>");
                final ProblemContext problemContext = (ProblemContext) scenario.getProblems().getMap().get(problemOfPbAlarmRecognition);
                // When the named problem is not loaded, the entity itself is used as the problem
                // key.
                final String problemKey = problemContext == null ? problemEntity : problemContext.getProblem().computeProblemKey(alarm, problemEntity);
                PD_Process.registerExistingPbAlarmForPotentialProblem(PD_Recognition.buildFullProblemKey(problemOfPbAlarmRecognition, problemKey), alarm);
            }
        }
        catch (Exception e) {
            // A failure degrades the scenario but does not stop the registration and analysis that
            // follow.
            degrade(scenario, "Unable to recognise problem alarm " + alarm.getIdentifier(), e);
        }

        // Each problem has its own try, so a failure for one problem does not skip the others.
        for (ProblemContext problemContext : problemsOf(scenario, alarm)) {
            try {
                PD_Process.registerForPotentialProblem(problemContext, alarm);
            }
            catch (Exception e) {
                degrade(scenario, "Unable to register alarm " + alarm.getIdentifier() + " for problem " + problemContext.getName(), e);
            }
        }

        final ReturnParams needUpdateForNavigation = new ReturnParams();
        PD_Process.analyzeRoleOfNewAlarmForEachProblemAndItsGroups(alarm, needUpdateForNavigation, problemOfPbAlarmRecognition);
        if (needUpdateForNavigation.isNeedUpdate()) {
            PD_Navigation.needNavigationUpdateTemp(alarm);
        }

        // The groups are copied into a new list, so later changes to the scenario's own collection
        // do not alter which groups are attached and checked here.
        final Collection<Group> groups = new ArrayList<>(scenario.getGroups().getGroupsOfAnAlarm(alarm));
        attachDeclaredMembers(scenario, groups, alarm);

        final Group group = scenario.getGroups().getGroupOfAProblemAlarm(alarm);
        // Only a group whose problem alarm is this alarm, and that already holds events, gets its
        // event qualifiers updated.
        if (group != null && !group.getEventsMap().isEmpty()) {
            PD_Process.updateQualifierForEventsInGroup(group);
        }
        end(scenario, groups);
    }

    /**
     * A new event (not an alarm): registered for its problems, its role analysed, and the groups it
     * opens get the alarms and events declared earlier for their keys.
     *
     * @param event
     *            the new event, already in the session.
     */
    public static void onNewEvent(Event event) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "onNewEvent()", event.getIdentifier());
        }
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        for (ProblemContext problemContext : problemsOf(scenario, event)) {
            try {
                PD_Process.registerForPotentialProblem(problemContext, event);
            }
            catch (Exception e) {
                degrade(scenario, "Unable to register event " + event.getIdentifier() + " for problem " + problemContext.getName(), e);
            }
        }

        final ReturnParams needUpdateForNavigation = new ReturnParams();
        PD_Process.analyzeRoleOfNewEventForEachProblemAndItsGroups(event, needUpdateForNavigation, null);
        if (needUpdateForNavigation.isNeedUpdate()) {
            PD_Navigation.needNavigationUpdateTemp(event);
        }

        final Collection<Group> groups = new ArrayList<>(scenario.getGroups().getGroupsOfAnEvent(event));
        attachDeclaredMembers(scenario, groups, event);
        end(scenario, groups);
    }

    /**
     * A changed alarm (state or attribute update): the time stamps of the groups it is a member
     * of, then the checks of all its groups.
     *
     * @param alarm
     *            the changed alarm.
     */
    public static void onAlarmChange(Alarm alarm) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "onAlarmChange()", alarm.getIdentifier());
        }
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        final Collection<Group> groups = new ArrayList<>(scenario.getGroups().getGroupsOfAnAlarm(alarm));
        for (Group group : groups) {
            // Time stamps are updated only in groups where the alarm is a member. Every group of
            // the alarm is still checked.
            if (group.getAlarmsMap().containsKey(alarm.getIdentifier())) {
                PD_TimeStamp.updateGroupTimeStamps(group, alarm);
            }
        }
        end(scenario, groups);
    }

    /**
     * The check of one group, as when one of its watchdog items expires.
     *
     * @param group
     *            the group.
     */
    public static void onGroupCheck(Group group) {
        end(ScenarioThreadLocal.getScenario(), Collections.singletonList(group));
    }

    private static List<ProblemContext> problemsOf(Scenario scenario, Event event) {
        final List<ProblemContext> problems = new ArrayList<>();
        // Passing filter names are taken as problem names. Names with no loaded problem are
        // skipped.
        for (String problemName : event.getPassingFilters()) {
            final Object problemContext = scenario.getProblems().getMap().get(problemName);
            if (problemContext != null) {
                problems.add((ProblemContext) problemContext);
            }
        }
        return problems;
    }

    /**
     * The groups that the alarm or event has just opened get the alarms and events declared for
     * their keys; events already candidates of the group, as its trigger, are left as they are.
     */
    private static void attachDeclaredMembers(Scenario scenario, Collection<Group> groups, Event trigger) {
        for (Group group : groups) {
            // Only groups triggered by this alarm or event, that is the groups it opened, get the
            // declared members.
            if (group.getTriggerEvent() != trigger) {
                continue;
            }
            for (String fullProblemKey : group.getFullProblemKeys()) {
                // Iterating over a copy keeps attaching from disturbing the loop if the declared
                // collection changes.
                for (Event event : new ArrayList<>(scenario.getGroups().getDeclaredForFullProblemKey(fullProblemKey))) {
                    try {
                        // Alarms are always attached. Events are attached only when not already
                        // set as candidate events of the group.
                        if (event instanceof Alarm) {
                            PD_Process.attachAlarmToGroup(group, (Alarm) event);
                        }
                        else if (!PD_EventRecognition.isSetAsCandidateEvent(event, group)) {
                            PD_Process.attachEventToGroup(group, event);
                        }
                    }
                    catch (Exception e) {
                        // A failed attachment is logged per member, so the remaining members are
                        // still attached.
                        degrade(scenario, "Unable to attach " + event.getIdentifier() + " to group " + group.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Apply the queued group changes, check the groups that are still alive, and send the
     * navigation updates.
     */
    private static void end(Scenario scenario, Collection<Group> groups) {
        ((ProblemsImpl) scenario.getProblems()).getGroupsRoom().flush(scenario);
        // The queued changes are flushed first so the checks see them. Groups retracted by then
        // are skipped by the contains test.
        for (Group group : groups) {
            if (scenario.getGroups().getAllGroups().contains(group)) {
                checkGroup(scenario, group);
            }
        }
        // Navigation is sent last so it reflects the changes made by the checks.
        sendNavigationUpdates(scenario);
    }

    /**
     * Problem alarm creation (time, criteria, bundle master; internal or public), internal problem
     * alarm conversion, trouble ticket creation, clearance, and end of growth (the group is
     * retracted; a group kept alive until the end of its time window is checked again then).
     */
    private static void checkGroup(Scenario scenario, Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "checkGroup()", group.getName());
        }
        final ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();
        try {
            // A problem alarm is created only when none exists and no master creation is pending.
            // The bundle master test comes last in the chain.
            if (group.getProblemAlarm() == null && !group.isMasterCreationPending() && PD_Service_ProblemAlarm.isItTimeForProblemAlarmCreation(group)
                    && pb.isAllCriteriaForProblemAlarmCreation(group) && PD_Bundle.isBundleMasterGroup(group)) {
                PD_Process.createProblemAlarm(group, PD_Service_InternalProblemAlarm.checkCreationCriteria(group, pb));
            }
            if (PD_InternalAlarm.isItTimeForInternalProblemAlarmConversion(group)) {
                PD_InternalAlarm.convertToPublicProblemAlarm(group.getProblemAlarm());
            }
            // A trouble ticket is created at most once: not while one exists or its creation is
            // pending.
            if (group.getTroubleTicketIdentifier() == null && !group.isTroubleTicketCreationPending()
                    && PD_Service_TroubleTicket.isItTimeForTroubleTicketCreation(group, pb)) {
                PD_Process.createTroubleTicket(group);
            }
            // Clearance is computed on every check, whatever the earlier steps did.
            PD_Lifecycle.computeProblemAlarmClearance(group);
            if (!PD_Service_Group.isStillActiveGroup(group, pb)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format("End of growth of group [%s][%s]", group.getName(), group.hashCode()));
                }
                // Retracting the group ends its growth. It is not checked again here.
                scenario.getSession().retract(group);
            }
            else if (pb.isGroupKeepAliveUntilEndOfTimeWindow(group.getTriggerEvent()) && pb.getTimeWindowAfter(group.getTriggerEvent()) != null) {
                PD_Lifecycle.checkGroupAt(group, group.getRefTimeMillisecond() + pb.getTimeWindowAfter(group.getTriggerEvent()), "End of time window");
            }
        }
        catch (Exception e) {
            // Any failure skips the remaining steps for this group only. The other groups of the
            // call are still checked.
            degrade(scenario, "Unable to check group " + group.getName(), e);
        }
    }

    /**
     * Send the navigation qualifier of each alarm and event flagged for navigation update, and
     * reset its flag.
     */
    private static void sendNavigationUpdates(Scenario scenario) {
        // Every fact of the session is scanned on each call. Boolean.TRUE.equals treats an absent
        // or null flag as not set.
        for (Object fact : scenario.getSession().getFacts()) {
            if (fact instanceof Event && Boolean.TRUE.equals(((Event) fact).getVar().get("NeedNavigationUpdate"))) {
                final Event event = (Event) fact;
                // Alarms and plain events take their qualifiers from different sets, hence the two
                // calls.
                if (event instanceof Alarm) {
                    PD_Service_Action.setHistoryNavigation(scenario, (Alarm) event, PD_Service_Navigation.computeNavigationQualifier((Alarm) event));
                }
                else {
                    PD_Service_Action.setHistoryNavigation(scenario, event, PD_Service_Navigation.computeNavigationQualifier(event));
                }
                PD_Service_Navigation.resetNavigationUpdate(scenario, event);
            }
        }
    }

    private static void degrade(Scenario scenario, String message, Exception e) {
        LogHelper.logErrorDebug(LOG, message, e);
        // The scenario status carries both the context message and the exception message.
        scenario.setStatus(message + ": " + e.getMessage(), ScenarioStatus.Degraded);
    }
}

package com.hp.uca.expert.vp.pd.interfaces;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.common.interfaces.SupportedActions;
import com.hp.uca.expert.vp.common.interfaces.SupportedTroubleTicketActions;
import com.hp.uca.expert.vp.pd.config.ProblemPolicy;
import com.hp.uca.expert.vp.pd.core.ProblemContext;

import java.util.List;
import java.util.Map;

/**
 * A problem as the detection process sees it: its tags ({@link TagsHolder}), its topology report
 * hooks ({@link TopologyReportInterface}), and the computations and hooks the process calls while
 * grouping alarms and events and managing the problem alarm.
 */
public interface ProblemInterface extends TagsHolder, TopologyReportInterface {

    /**
     * @return the scenario the problem runs in.
     */
    Scenario getScenario();

    /**
     * @return the context that holds the problem's name and this problem.
     */
    ProblemContext getProblemContext();

    /**
     * @return the name of the problem context, the key of this problem in the passing-filter maps
     *         of an event.
     */
    String getContextName();

    /**
     * @return the grouping policy of the problem.
     */
    ProblemPolicy getProblemPolicy();

    /**
     * @return the supported actions of the problem, keyed by alarm source identifier ("default" as
     *         fallback).
     */
    Map<String, SupportedActions> getSupportedActions();

    /**
     * @return the supported trouble-ticket actions of the problem, keyed by alarm source identifier
     *         ("default" as fallback).
     */
    Map<String, SupportedTroubleTicketActions> getSupportedTroubleTicketActions();

    /**
     * Choose the supported actions used to act on an alarm.
     *
     * @param alarm the target alarm.
     * @param problem the problem on whose behalf the action is sent.
     * @return the supported actions, or null when none fits.
     * @throws Exception if the choice fails.
     */
    SupportedActions chooseSupportedActions(Alarm alarm, ProblemInterface problem) throws Exception;

    /**
     * Choose the supported actions used for internal problem alarms.
     *
     * @param alarm the target alarm.
     * @param problem the problem on whose behalf the action is sent.
     * @return the supported actions, or null when none fits.
     * @throws Exception if the choice fails.
     */
    SupportedActions chooseSupportedInternalActions(Alarm alarm, ProblemInterface problem) throws Exception;

    /**
     * Choose the supported trouble-ticket actions used for an alarm.
     *
     * @param alarm the target alarm.
     * @param problem the problem on whose behalf the action is sent.
     * @return the supported trouble-ticket actions, or null when none fits.
     * @throws Exception if the choice fails.
     */
    SupportedTroubleTicketActions chooseSupportedTroubleTicketActions(Alarm alarm, ProblemInterface problem)
            throws Exception;

    /**
     * @param event the event to group.
     * @return true if the problem entities of the event are read from the topology records.
     * @throws Exception if the check fails.
     */
    boolean isAllowingDbAccess(Event event) throws Exception;

    /**
     * @param event the alarm or event to group.
     * @return the problem entities of the event (null or empty: none).
     * @throws Exception if the entities cannot be computed.
     */
    List<String> computeProblemEntity(Event event) throws Exception;

    /**
     * @param event the alarm or event to group.
     * @param problemEntity one of its problem entities.
     * @return the problem key of the group the event belongs to for that entity.
     * @throws Exception if the key cannot be computed.
     */
    String computeProblemKey(Event event, String problemEntity) throws Exception;

    /**
     * @param trigger the trigger of the group.
     * @return the priority of the group; the highest is the master of its family.
     */
    long computeGroupPriority(Event trigger);

    /**
     * @param event an event that passed the filter as TriggerEvent.
     * @return true if the event may open a group.
     * @throws Exception if the check fails.
     */
    boolean isMatchingTriggerEventCriteria(Event event) throws Exception;

    /**
     * @param event an event of the problem.
     * @return true if the event is a candidate event of the problem.
     * @throws Exception if the check fails.
     */
    boolean isMatchingCandidateEventCriteria(Event event) throws Exception;

    /**
     * @param event an event that passed the filter as SubEvent.
     * @param group the group it could join.
     * @return true if the event may join the group as sub-event.
     * @throws Exception if the check fails.
     */
    boolean isMatchingSubEventCriteria(Event event, Group group) throws Exception;

    /**
     * @param group the group to check.
     * @return true if the group meets the creation criteria of its problem alarm.
     * @throws Exception if the check fails.
     */
    boolean isAllCriteriaForProblemAlarmCreation(Group group) throws Exception;

    /**
     * @param trigger the trigger of the group.
     * @return the delay in milliseconds before the problem alarm is created, or null to use the
     *         Creation.Delay tag.
     */
    Long computeDelayForProblemAlarmCreation(Event trigger);

    /**
     * @param trigger the trigger of the group.
     * @param group the group.
     * @return the delay in milliseconds before the trouble ticket is created, or null to use the
     *         tags.
     */
    Long computeDelayForTroubleTicketCreation(Event trigger, Group group);

    /**
     * @param group the group.
     * @return the alarm whose attributes the problem alarm takes.
     * @throws Exception if it cannot be computed.
     */
    Alarm calculateReferenceAlarm(Group group) throws Exception;

    /**
     * @param group the group.
     * @return true if the problem alarm of the group must be cleared.
     * @throws Exception if the check fails.
     */
    boolean calculateIfProblemAlarmhasToBeCleared(Group group) throws Exception;

    /**
     * @return the name of the filter parameter that gives an alarm's mandatory alarm id.
     */
    String getCreationMandatoryAlarmIdTag();

    /**
     * @return the name of the filter parameter that gives the other attributes of the problem
     *         alarm.
     */
    String getCreationOtherAttributesTag();

    /**
     * @return the name of the tag that selects the managed entity of the problem alarm.
     */
    String getCreationProblemEntityTag();

    /**
     * Hook called when an event is attached to a group as its trigger.
     *
     * @param event the trigger event.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenTriggerEventIsAttachedToGroup(Event event, Group group) throws Exception;

    /**
     * Hook called when an alarm is attached to a group as sub-alarm.
     *
     * @param alarm the sub-alarm.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenSubAlarmIsAttachedToGroup(Alarm alarm, Group group) throws Exception;

    /**
     * Hook called when an event is attached to a group as sub-event.
     *
     * @param event the sub-event.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenSubEventIsAttachedToGroup(Event event, Group group) throws Exception;

    /**
     * Hook called when an alarm is attached to a group as inherited.
     *
     * @param alarm the inherited alarm.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenInheritedAlarmIsAttachedToGroup(Alarm alarm, Group group) throws Exception;

    /**
     * Hook called when an event is attached to a group as inherited.
     *
     * @param event the inherited event.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenInheritedEventIsAttachedToGroup(Event event, Group group) throws Exception;

    /**
     * Hook called when the problem alarm of a group is attached to it.
     *
     * @param group the group, whose getProblemAlarm() is set.
     * @throws Exception on failure.
     */
    void whatToDoWhenProblemAlarmIsAttachedToGroup(Group group) throws Exception;

    /**
     * Hook called when a topology report is attached to a group.
     *
     * @param report the topology report.
     * @param group the group.
     * @throws Exception on failure.
     */
    void whatToDoWhenTopologyReportIsAttachedToGroup(TopologyContextReport report, Group group) throws Exception;
}

package com.hp.uca.expert.vp.common.interfaces;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.QualifierInterface;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.mediation.action.client.Action;
import com.hp.uca.mediation.action.exception.UcaActionInitializationException;
import com.hp.uca.mediation.action.jaxws.ActionRequest;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the shared library's supported actions.
 */
public interface SupportedActions extends CommonActions {

    /** @return the name of this implementation */
    String getName();

    /** @return the alarm attribute (custom field) carrying the recognition key */
    String getAttributeUsedForKeyDuringRecognition();

    /** Creates an empty action of the given kind, with the default synchronization key. */
    Action newAction(ActionReference actionReference) throws UcaActionInitializationException;

    /** Fills a CREATE action for the group's problem alarm, built from the reference alarm. */
    Action createAlarm(Action action, Scenario scenario, Group group, TagsHolder problem, Alarm referenceAlarm);

    /** Fills a TERMINATE action for the alarm. */
    Action terminateAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem);

    /** Fills a HANDLE action for the alarm and trouble ticket. */
    Action handleAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier);

    /** Fills a RELEASE action for the alarm and trouble ticket. */
    Action releaseAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier);

    /** Fills a CLOSE action for the alarm and trouble ticket. */
    Action closeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier);

    /** Fills a CLEAR action for the alarm. */
    Action clearAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem);

    /** Fills a DELETE action for the alarm. */
    Action deleteAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem);

    /** Fills a SETATTR action setting the given attributes of the alarm. */
    Action updateAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, List<KV> attributes);

    /** Fills an ACK action for the alarm. */
    Action acknowledgeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem);

    /** Fills an UNACK action for the alarm. */
    Action unacknowledgeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem);

    /** Fills a GROUP action linking the children to the group's problem alarm. */
    Action associateAlarmsForHistoryNavigation(Action action, Scenario scenario, Group group, Collection<Alarm> children, TagsHolder problem);

    /** Fills an UNGROUP action unlinking the children from the group's problem alarm. */
    Action dissociateAlarmsForHistoryNavigation(Action action, Scenario scenario, Group group, Collection<Alarm> children, TagsHolder problem);

    /** Fills a SETHISTORY action setting the alarm's navigation qualifier. */
    Action setHistoryNavigation(Action action, Scenario scenario, Alarm alarm, QualifierInterface qualifier);

    /** Fills a SETATTR action carrying the given command for the alarm. */
    Action setGenericAttribute(Action action, Scenario scenario, Alarm alarm, ActionRequest.Command command);
}

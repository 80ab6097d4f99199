package com.hp.uca.expert.vp.common.interfaces;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.mediation.action.client.Action;
import com.hp.uca.mediation.action.jaxws.ActionRequest;

import java.util.List;

/**
 * Stand-in for the shared library's supported trouble-ticket actions.
 */
public interface SupportedTroubleTicketActions {

    /** @return the name of this implementation */
    String getName();

    /** @return true when the actions go through UMB (see {@link #getUMBActionReferences()}) */
    boolean isUmbBased();

    /** @return the action reference used when not UMB based */
    String getActionReference();

    /** @return the per-operation action references when UMB based */
    UMBActionReferences getUMBActionReferences();

    /** @return the synchronization key to set on the actions */
    String getDefaultSynchronizationKey();

    /** Fills an action creating a ticket for the problem alarm and the alarms to associate. */
    Action createTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, Alarm problemAlarm, List<Alarm> alarmsToAssociate);

    /** Fills an action associating the alarms with the ticket. */
    Action associateTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, List<Alarm> alarmsToAssociate, String troubleTicketIdentifier);

    /** Fills an action dissociating the alarms from the ticket. */
    Action dissociateTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, List<Alarm> alarmsToDissociate, String troubleTicketIdentifier);

    /** Fills an action closing the ticket. */
    Action closeTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, String troubleTicketIdentifier);

    /** Fills an action carrying the given command for the ticket and alarm. */
    Action setTroubleTicketGenericAttribute(Action action, Scenario scenario, String troubleTicketIdentifier, Alarm alarm, ActionRequest.Command command);
}

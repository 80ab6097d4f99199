package com.hp.uca.expert.vp.common.actions.temip;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.QualifierInterface;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.common.interfaces.SupportedActions;
import com.hp.uca.expert.vp.common.interfaces.SupportedTroubleTicketActions;
import com.hp.uca.expert.vp.common.interfaces.TagsHolder;
import com.hp.uca.expert.vp.common.interfaces.UMBActionReferences;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.x733alarm.AlarmType;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;
import com.hp.uca.mediation.action.exception.UcaActionInitializationException;
import com.hp.uca.mediation.action.jaxws.ActionRequest;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the shared library's actions factory. It fills alarm and trouble-ticket
 * actions with named commands, the contract with the alarm system; commands with a null value
 * are left out; each trouble-ticket action names its operation. An internal factory creates problem
 * alarms as internal alarms in the session.
 */
public class TeMIPActionsFactory implements SupportedActions, SupportedTroubleTicketActions {

    /** The command that tells the ticket system which operation a ticket action asks for. */
    private static final String OPERATION = "Operation";

    private final String name;
    private final String attributeUsedForKeyDuringRecognition;
    private final boolean internal;

    /** Creates the factory; the name is also the default synchronization key. */
    public TeMIPActionsFactory(String name, String attributeUsedForKeyDuringRecognition, boolean internal) {
        this.name = name;
        this.attributeUsedForKeyDuringRecognition = attributeUsedForKeyDuringRecognition;
        this.internal = internal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAttributeUsedForKeyDuringRecognition() {
        return attributeUsedForKeyDuringRecognition;
    }

    /** @return false */
    @Override
    public boolean isUmbBased() {
        return false;
    }

    /** @return "TROUBLETICKET" */
    @Override
    public String getActionReference() {
        return "TROUBLETICKET";
    }

    /** @return null (not UMB based) */
    @Override
    public UMBActionReferences getUMBActionReferences() {
        return null;
    }

    /** @return the factory name */
    @Override
    public String getDefaultSynchronizationKey() {
        return name;
    }

    @Override
    public Action newAction(ActionReference actionReference) throws UcaActionInitializationException {
        final Action action = new Action(actionReference.name());
        action.setSynchronizationKey(getDefaultSynchronizationKey());
        return action;
    }

    /**
     * Adds the attributes that the problem's tags give (computed by PD_Service_ProblemAlarm from
     * the reference alarm and the group) and the recognition key; when internal, inserts an
     * internal alarm carrying them into the session instead.
     */
    @Override
    public Action createAlarm(Action action, Scenario scenario, Group group, TagsHolder problem, Alarm ref) {
        final ProblemInterface pb = (ProblemInterface) problem;
        final Event trigger = group.getTriggerEvent();
        final String key = "<trigger>" + (trigger == null ? "" : trigger.getIdentifier()) + "</trigger><group>" + group.getName() + "</group>";
        final PerceivedSeverity severity = PD_Service_ProblemAlarm.calculateSeverity(group, pb, ref);
        final String probableCause = PD_Service_ProblemAlarm.calculateProbableCause(group, pb, ref);
        final String managedEntity = PD_Service_ProblemAlarm.calculateManagedEntity(group, pb, ref);
        final AlarmType alarmType = PD_Service_ProblemAlarm.calculateAlarmType(group, pb, ref);
        final String additionalText = PD_Service_ProblemAlarm.calculateAdditionalText(group, pb, ref);
        final Long eventTime = PD_Service_ProblemAlarm.calculateEventTime(group, pb, ref);
        if (internal) {
            final InternalAlarm alarm = new InternalAlarm();
            alarm.setIdentifier("internal-" + action.getActionId());
            alarm.setSourceIdentifier("internal");
            alarm.setSourceIdentifierReference(ref.getSourceIdentifier());
            alarm.setPerceivedSeverity(severity);
            alarm.setProbableCause(probableCause);
            alarm.setOriginatingManagedEntity(managedEntity);
            alarm.setAlarmType(alarmType);
            alarm.setAdditionalText(additionalText);
            alarm.setTimeInMilliseconds(eventTime);
            PD_Service_ProblemAlarm.calculateOtherAttributes(action, group, pb);
            for (ActionRequest.Command command : action.getCommands()) {
                alarm.getCustomFields().put(command.getName(), command.getValue());
            }
            if (attributeUsedForKeyDuringRecognition != null) {
                alarm.getCustomFields().put(attributeUsedForKeyDuringRecognition, key);
            }
            scenario.getSession().insert(alarm);
            return action;
        }
        add(action, "SourceId", ref.getSourceIdentifier());
        add(action, "PerceivedSeverity", severity);
        add(action, "ProbableCause", probableCause);
        add(action, "ManagedEntity", managedEntity);
        add(action, "AlarmType", alarmType);
        add(action, "AdditionalText", additionalText);
        add(action, "EventTime", eventTime);
        PD_Service_ProblemAlarm.calculateOtherAttributes(action, group, pb);
        return (attributeUsedForKeyDuringRecognition == null) ? action : add(action, attributeUsedForKeyDuringRecognition, key);
    }

    @Override
    public Action terminateAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem) {
        return target(action, alarm, null);
    }

    @Override
    public Action handleAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier) {
        return target(action, alarm, troubleTicketIdentifier);
    }

    @Override
    public Action releaseAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier) {
        return target(action, alarm, troubleTicketIdentifier);
    }

    @Override
    public Action closeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, String troubleTicketIdentifier) {
        return target(action, alarm, troubleTicketIdentifier);
    }

    @Override
    public Action clearAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem) {
        return target(action, alarm, null);
    }

    @Override
    public Action deleteAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem) {
        return target(action, alarm, null);
    }

    @Override
    public Action updateAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem, List<KV> attributes) {
        add(action, "AlarmId", alarm.getIdentifier());
        for (KV kv : attributes) {
            add(action, kv.getKey(), kv.getValue());
        }
        return action;
    }

    @Override
    public Action acknowledgeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem) {
        return target(action, alarm, null);
    }

    @Override
    public Action unacknowledgeAlarm(Action action, Scenario scenario, Alarm alarm, TagsHolder problem) {
        return target(action, alarm, null);
    }

    @Override
    public Action associateAlarmsForHistoryNavigation(Action action, Scenario scenario, Group group, Collection<Alarm> children, TagsHolder problem) {
        return history(action, group, children);
    }

    @Override
    public Action dissociateAlarmsForHistoryNavigation(Action action, Scenario scenario, Group group, Collection<Alarm> children, TagsHolder problem) {
        return history(action, group, children);
    }

    /** Parent and children of a history association; nothing to send (null) without children. */
    private Action history(Action action, Group group, Collection<Alarm> children) {
        return children.isEmpty() ? null : ids(add(action, "ParentId", group.getProblemAlarm()), "ChildId", children);
    }

    @Override
    public Action setHistoryNavigation(Action action, Scenario scenario, Alarm alarm, QualifierInterface qualifier) {
        return add(add(action, "AlarmId", alarm.getIdentifier()), "Navigation", qualifier);
    }

    @Override
    public Action setGenericAttribute(Action action, Scenario scenario, Alarm alarm, ActionRequest.Command command) {
        add(action, "AlarmId", alarm.getIdentifier()).addCommand(command);
        return action;
    }

    /** Adds the problem alarm (when not null), then the other alarms. */
    @Override
    public Action createTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, Alarm problemAlarm, List<Alarm> alarmsToAssociate) {
        add(add(action, OPERATION, "Create"), "AlarmId", problemAlarm);
        for (Alarm alarm : alarmsToAssociate) {
            if (problemAlarm == null || !alarm.getIdentifier().equals(problemAlarm.getIdentifier())) {
                add(action, "AlarmId", alarm);
            }
        }
        return action;
    }

    @Override
    public Action associateTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, List<Alarm> alarmsToAssociate, String troubleTicketIdentifier) {
        return ids(add(add(action, OPERATION, "Associate"), "TroubleTicketId", troubleTicketIdentifier), "AlarmId", alarmsToAssociate);
    }

    @Override
    public Action dissociateTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, List<Alarm> alarmsToDissociate, String troubleTicketIdentifier) {
        return ids(add(add(action, OPERATION, "Dissociate"), "TroubleTicketId", troubleTicketIdentifier), "AlarmId", alarmsToDissociate);
    }

    @Override
    public Action closeTroubleTicket(Action action, Scenario scenario, Group group, TagsHolder problem, String troubleTicketIdentifier) {
        return add(add(action, OPERATION, "Close"), "TroubleTicketId", troubleTicketIdentifier);
    }

    @Override
    public Action setTroubleTicketGenericAttribute(Action action, Scenario scenario, String troubleTicketIdentifier, Alarm alarm, ActionRequest.Command command) {
        add(add(add(action, OPERATION, "SetAttribute"), "TroubleTicketId", troubleTicketIdentifier), "AlarmId", alarm.getIdentifier()).addCommand(command);
        return action;
    }

    /** Adds the command unless the value is null; an alarm value stands for its identifier. */
    private static Action add(Action action, String command, Object value) {
        if (value instanceof Alarm) {
            value = ((Alarm) value).getIdentifier();
        }
        if (value != null) {
            action.addCommand(command, value.toString());
        }
        return action;
    }

    /** Adds the target alarm's identifier and source identifier, and the ticket when not null. */
    private static Action target(Action action, Alarm alarm, String troubleTicketIdentifier) {
        add(action, "AlarmId", alarm.getIdentifier());
        add(action, "SourceId", alarm.getSourceIdentifier());
        return add(action, "TroubleTicketId", troubleTicketIdentifier);
    }

    /** Adds one command per alarm, valued with its identifier. */
    private static Action ids(Action action, String command, Collection<Alarm> alarms) {
        for (Alarm alarm : alarms) {
            add(action, command, alarm);
        }
        return action;
    }
}

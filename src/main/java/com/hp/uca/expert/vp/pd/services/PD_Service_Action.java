/*
 * Static helpers that turn alarm, group and trouble-ticket operations into mediation Actions and
 * run them for a scenario. Each public operation first resolves a SupportedActions or
 * SupportedTroubleTicketActions implementation, either from the given ProblemInterface or from the
 * scenario's default problem. It then builds an Action for the matching ActionReference and lets
 * that implementation fill or replace it. Any non-null result goes to
 * registerExecuteAsyncAndUpdate, which adds it to the scenario, executes it asynchronously and
 * updates it in the scenario session. Lookup and initialization failures, and any exception thrown
 * by the implementation call, are logged and recorded on the scenario as ScenarioStatus.Degraded
 * instead of being thrown; the method then returns null or the Action it had built so far.
 * Problem-alarm and trouble-ticket creation also mark the group, through its pending flag and its
 * var map, once their action is started.
 */
package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioStatus;
import com.hp.uca.expert.vp.common.actions.CommonFactory;
import com.hp.uca.expert.vp.common.actions.temip.TeMIPActionsFactory;
import com.hp.uca.expert.vp.common.exceptions.InvalidSupportedActions;
import com.hp.uca.expert.vp.common.exceptions.InvalidSupportedTroubleTicketActions;
import com.hp.uca.expert.vp.common.interfaces.CommonActions.ActionReference;
import com.hp.uca.expert.vp.common.interfaces.CommonActions.KV;
import com.hp.uca.expert.vp.common.interfaces.SupportedActions;
import com.hp.uca.expert.vp.common.interfaces.SupportedTroubleTicketActions;
import com.hp.uca.expert.vp.common.util.AlarmChecker;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.mediation.action.client.Action;
import com.hp.uca.mediation.action.exception.UcaActionExecutionException;
import com.hp.uca.mediation.action.exception.UcaActionInitializationException;
import com.hp.uca.mediation.action.jaxws.ActionRequest.Command;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call supported actions (direct and asynchronous) and add gathered action to scenario.
 */
public final class PD_Service_Action {
    /**
     * Prefix for status and log text when building the Action or resolving its implementation
     * fails. Callers append the operation message, and for lookup failures also a newline and the
     * exception message.
     */
    private static final String EXCEPTION_WHILE_INITIALIZING_ACTION = "Exception while initializing Action: ";
    /**
     * Used only by registerExecuteAsyncAndUpdate when executeAsync throws; that failure is logged
     * but never written to the scenario status.
     */
    private static final String EXCEPTION_WHILE_EXECUTING_ACTION = "Exception while executing Action: ";
    /**
     * Format with two slots, the implementation's class name and its getName() value, used when
     * the SupportedActions or SupportedTroubleTicketActions call itself throws. The trailing
     * newline separates it from the stack trace that LogHelper may add.
     */
    private static final String EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION = "Exception while executing SupportedActions [%s][%s]: \n";
    /**
     * Format with one slot, the group name, used by associateAlarmsForHistoryNavigation when the
     * group has neither a trigger alarm nor a problem alarm from which to pick an implementation.
     */
    private static final String EXCEPTION_WHILE_RETRIEVING_SUPPORTED_ACTION = "Exception while retrieving SupportedActions, group [%s] has no trigger alarm and no problem alarm: \n";
    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_Action.class);
    /**
     * Joins an alarm identifier with the user id for entry traces; a null user id prints as the
     * text null, e.g. "A1 [userId=null]".
     */
    private static final String ALARMID_USERID_FORMAT = "%s [userId=%s]";

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private PD_Service_Action() {
        // hide constructor
    }

    /*------------------*
     * Create Problem
     *------------------*/

    /**
     * Create the ProblemAlarm associated to a group.
     * 
     * @param scenario
     *            The Scenario used to create the problem
     * @param group
     *            The group which require a problem Alarm, it is the group for which a problem alarm will be created.
     * @return action.
     */
    public static Action createProblemAlarm(Scenario scenario, Group group, ProblemInterface problem) {
        // ---------------------------------
        // Create ProblemAlarm for the group
        // ---------------------------------
        if (LOG.isTraceEnabled()) {
            // Entry and exit traces are guarded, so the group name and action id are read for
            // logging only when trace is enabled.
            LogHelper.enter(LOG, "createProblemAlarm()", group.getName());
        }
        // This label goes to the execution-failure log in registerExecuteAsyncAndUpdate and to the
        // status text of the initialization failures below.
        final String message = "ProblemAlarm Creation for " + group.getName();

        // The group is flagged as waiting for its master before anything can fail. In this method
        // only the branch with no reference alarm clears the flag again, so a failed lookup, clone
        // or initialization leaves it set.
        group.setMasterCreationPending(true);
        // Calculate reference Alarm for the group
        Alarm referenceAlarm = null;
        try {
            // Any exception from the reference calculation is absorbed: it is logged, the scenario
            // is marked Degraded, and referenceAlarm stays null. The else branch below then clears
            // the pending flag, and no action is built.
            referenceAlarm = problem.calculateReferenceAlarm(group);
        } catch (Exception e1) {
            final String m = String.format("Exception received when calculating the ProblemAlarm reference of group [%s][%d]", group.getName(), group.hashCode());
            LogHelper.logErrorDebug(LOG, m, e1);
            scenario.setStatus(m, ScenarioStatus.Degraded);
        }

        Action action = null;
        if (referenceAlarm != null) {
            try {
                // An InternalAlarm is replaced by a clone whose source identifier is set to the
                // internal alarm's source identifier reference. The problem alarm is therefore
                // created against the referenced source, while the alarm held by the group keeps
                // its own value. A CloneNotSupportedException goes to the second catch below.
                if (referenceAlarm instanceof InternalAlarm) {
                    final String sourceIdentifierReference = ((InternalAlarm) referenceAlarm).getSourceIdentifierReference();
                    // Keep the original item that we do not want to modified
                    referenceAlarm = referenceAlarm.clone();
                    referenceAlarm.setSourceIdentifier(sourceIdentifierReference);
                }
                // A trigger that is an Alarm decides which implementation is used, after the same
                // clone-and-rewrite step when it is internal. For any other trigger, including
                // null, the prepared reference alarm is used. For example, a group triggered by a
                // plain Event resolves its SupportedActions from the reference alarm.
                Event trigger = group.getTriggerEvent();
                SupportedActions supportedActions = null;
                if (trigger instanceof Alarm) {
                    if (trigger instanceof InternalAlarm) {
                        final String sourceIdentifierReference = ((InternalAlarm) trigger).getSourceIdentifierReference();
                        // Keep the original item that we do not want to modified
                        trigger = trigger.clone();
                        ((Alarm) trigger).setSourceIdentifier(sourceIdentifierReference);
                    }
                    supportedActions = retrieveSupportedActions((Alarm) trigger, problem);
                } else {
                    supportedActions = retrieveSupportedActions(referenceAlarm, problem);
                }

                // newAction builds the CREATE action; a UcaActionInitializationException from it
                // skips everything below and is reported by the first catch.
                action = supportedActions.newAction(ActionReference.CREATE);
                // Ignore exceptions on SupportedActions methods call..
                try {
                    // The implementation may fill, replace or null the action. If it throws, the
                    // failure is reported, but action still holds the one made by newAction, so
                    // that action is still registered and executed below.
                    action = supportedActions.createAlarm(action, scenario, group, problem, referenceAlarm);
                } catch (Exception e) {
                    // keep cause as well
                    final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                    LogHelper.logErrorDebug(LOG, m, e);
                    scenario.setStatus(m, ScenarioStatus.Degraded);
                }
                // Only a non-null action is started. The group var map then records that a problem
                // alarm is pending and which action id carries it. The actionId key is shared with
                // createTroubleTicket, so the later of the two calls wins.
                if (action != null) {
                    registerExecuteAsyncAndUpdate(scenario, action, message);
                    group.getVar().put("problemAlarm", "pending");
                    group.getVar().put("actionId", action.getActionId());
                }
            } catch (UcaActionInitializationException e) {
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
            } catch (InvalidSupportedActions | CloneNotSupportedException e) {
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
            }
        } else {
            // Nothing can be built without a reference alarm, so the group stops waiting for a
            // master and null is returned.
            group.setMasterCreationPending(false);
            if (LOG.isDebugEnabled()) {
                LOG.debug("referenceAlarm is null. Ignore ProblemAlarm creation");
            }
        }

        if (LOG.isTraceEnabled()) {
            // The exit trace shows null when no action was produced, otherwise the action id.
            LogHelper.exit(LOG, "createProblemAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        // Null is returned when no reference alarm exists, when lookup or initialization failed,
        // or when the implementation returned null; otherwise the started action is returned.
        return action;
    }

    /**
     * Creates an internal ProblemAlarm for the group.
     * 
     * @param scenario
     *            The current associated scenario
     * @param group
     *            The group which trigger this method
     */
    public static void createInternalProblemAlarm(Scenario scenario, Group group, ProblemInterface problem) {
        // ---------------------------------
        // Create Internal ProblemAlarm for the group
        // ---------------------------------
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "createInternalProblemAlarm()", group.getName());
        }
        // This label prefixes the status text on failure, before the fallback to
        // createProblemAlarm, which builds its own message.
        final String message = "Internal ProblemAlarm Creation for " + group.getName();

        // Set here and set again by createProblemAlarm if the fallback runs; this method clears it
        // only when no reference alarm is available.
        group.setMasterCreationPending(true);
        // Calculate Internal reference Alarm for the group
        Alarm referenceAlarm = null;
        try {
            // The reference alarm is always cloned here, internal or not. If
            // calculateReferenceAlarm returns null, the clone call throws a NullPointerException
            // that this catch absorbs. A null reference is therefore reported as Degraded here,
            // whereas createProblemAlarm only writes a debug line.
            referenceAlarm = problem.calculateReferenceAlarm(group);
            referenceAlarm = referenceAlarm.clone();
        } catch (Exception e1) {
            final String m = String.format("Exception received when calculating the Internal ProblemAlarm reference of group [%s][%d]", group.getName(),
                    group.hashCode());
            LogHelper.logErrorDebug(LOG, m, e1);
            scenario.setStatus(m, ScenarioStatus.Degraded);
        }

        if (referenceAlarm != null) {
            // Call only if reference Alarm calculation has succeed
            Action action = null;
            SupportedActions supportedActions = null;
            try {
                // Internal creation selects through chooseSupportedInternalActions rather than the
                // standard choice. An InvalidSupportedActions here falls into the catch below with
                // supportedActions still null.
                supportedActions = retrieveSupportedInternalActions(referenceAlarm, problem);

                action = supportedActions.newAction(ActionReference.CREATE);
                // The Action returned by createAlarm is discarded, and nothing here registers or
                // executes it; the method has no result to return either way.
                supportedActions.createAlarm(action, scenario, group, problem, referenceAlarm);
            } catch (Exception e) {
                String m = null;
                // A null supportedActions means the lookup failed, so the exception message
                // explains the cause. Otherwise the failure came from newAction or createAlarm,
                // and the status names the implementation's class and name instead.
                if (supportedActions == null) {
                    m = message + "\n" + e.getMessage();
                } else {
                    // add cause to error in status and trace
                    m = message + "\n" + String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(),
                            supportedActions.getName());
                }
                LogHelper.logErrorDebug(LOG, m, e);
                // After the failure is reported, standard creation is replayed with the same group
                // and problem. It recalculates the reference alarm and resolves actions from the
                // trigger or reference alarm, so the group can still get a problem alarm.
                scenario.setStatus(m, ScenarioStatus.Degraded);

                // Replay with the standard ProblemAlarm creation
                createProblemAlarm(scenario, group, problem);
            }
        } else {
            // The pending flag is cleared only on the null-reference path; when the fallback runs,
            // createProblemAlarm handles the flag itself.
            group.setMasterCreationPending(false);
            if (LOG.isDebugEnabled()) {
                LOG.debug("referenceAlarm is null. Ignore Internal ProblemAlarm creation");
            }
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "createInternalProblemAlarm()");
        }
        // ----------
        // No Action
        // ----------
    }

    /*--------------------------*
     * Alarm Workflow Actions
     *--------------------------*/

    /**
     * Execute the terminate Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be terminated.
     * @return action.
     */
    public static Action terminateAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem) {
        // Overload with no user id, so setUserId adds no UserId command to the TERMINATE action.
        return terminateAlarm(scenario, alarm, problem, null);
    }

    /**
     * Execute the terminate Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be terminated.
     * @param problem
     *            The problem.
     * @param userId
     *            The user that submitted the action, may be null.
     * @return action.
     */
    public static Action terminateAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, String userId) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "terminateAlarm()", String.format(ALARMID_USERID_FORMAT, alarm.getIdentifier(), userId));
        }
        // This label names the alarm in the debug line, in the execution-failure log and in the
        // initialization status text.
        final String message = "Terminate Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        // Check that operation is not useless
        Action action = null;
        // An alarm whose operator state is already TERMINATED gets only a warning. No lookup is
        // made, no action is built, the scenario status is left alone, and null is returned.
        if (alarm.getOperatorState() == OperatorState.TERMINATED) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("You are requesting to terminate an alarm already TERMINATED. This is useless, please check your code!");
            }
        } else {
            try {
                // The implementation is chosen from the alarm and the given problem. If none
                // matches, InvalidSupportedActions is reported by the last catch, together with
                // its message.
                final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
                // The TERMINATE action is created before the user id is attached. setUserId adds
                // the UserId command only for a non-null id and a TeMIP-based implementation.
                action = supportedActions.newAction(ActionReference.TERMINATE);
                // Set user Id
                setUserId(userId, action, supportedActions);
                // Add call to Interface of SupportedActions

                // Ignore exceptions on SupportedActions methods
                try {
                    // If the implementation throws, the scenario is degraded, but the action built
                    // by newAction, with any UserId command, is still registered and executed
                    // below.
                    action = supportedActions.terminateAlarm(action, scenario, alarm, problem);
                } catch (Exception e) {
                    // add cause to error in status and trace
                    final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                    LogHelper.logErrorDebug(LOG, m, e);
                    scenario.setStatus(m, ScenarioStatus.Degraded);
                }
                if (action != null) {
                    // A null return from the implementation skips registration, so this method
                    // then returns null.
                    registerExecuteAsyncAndUpdate(scenario, action, message);
                }
            } catch (UcaActionInitializationException e) {
                // Initialization failure of newAction; the status keeps the prefix and message but
                // not the exception text.
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
            } catch (InvalidSupportedActions e) {
                // Lookup failure; the exception text, which lists the available action keys, is
                // appended to the status.
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
            }
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "terminateAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the handle Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be handled.
     * @param problem
     *            The problem.
     * @param troubleTicketIdentifer
     *            The TroubleTicket Identifier to be associated with the Handled alarm.
     * @param userId
     *            The user that submitted the action, may be null.
     * @return action.
     */
    public static Action handleAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, String troubleTicketIdentifer, String userId) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "handleAlarm()", String.format(ALARMID_USERID_FORMAT, alarm.getIdentifier(), userId));
        }
        // Unlike terminate and clear, handling makes no state check before the lookup, so the
        // request is passed on whatever state the alarm is in.
        final String message = "Handle Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // The HANDLE action is built first; the trouble ticket identifier is not put on it
            // here but is passed unchanged to the implementation's handleAlarm.
            action = supportedActions.newAction(ActionReference.HANDLE);
            // Set user Id
            setUserId(userId, action, supportedActions);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // The implementation may replace or null the action. When it throws, the action
                // from newAction, with any UserId command, is kept and still started.
                action = supportedActions.handleAlarm(action, scenario, alarm, problem, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                // Only a non-null action reaches the scenario and the asynchronous execution.
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            // The exit trace prints the action id, or null when nothing was started.
            LogHelper.exit(LOG, "handleAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the release Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be released.
     * @param problem
     *            The problem.
     * @param troubleTicketIdentifer
     *            The TroubleTicket Identifier to be associated with the Released alarm.
     * @param userId
     *            The user that submitted the action, may be null.
     * @return action.
     */
    public static Action releaseAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, String troubleTicketIdentifer, String userId) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "releaseAlarm()", String.format(ALARMID_USERID_FORMAT, alarm.getIdentifier(), userId));
        }
        // Release follows the same steps as handle: no state check, an optional user id, and the
        // ticket identifier passed through.
        final String message = "Release Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // The RELEASE action gets the UserId command before the implementation sees it, so a
            // replacement built by the implementation may not carry it.
            action = supportedActions.newAction(ActionReference.RELEASE);
            // Set user Id
            setUserId(userId, action, supportedActions);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // Failures thrown here degrade the scenario but leave the newAction result in
                // place for execution.
                action = supportedActions.releaseAlarm(action, scenario, alarm, problem, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                // Registration and execution happen only when an action is left after the
                // implementation call.
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "releaseAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the close Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be closed.
     * @param problem
     *            The problem.
     * @param troubleTicketIdentifer
     *            The TroubleTicket Identifier to be associated with the Closed alarm.
     * @param userId
     *            The user that submitted the action, may be null.
     * @return action.
     */
    public static Action closeAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, String troubleTicketIdentifer, String userId) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "closeAlarm()", String.format(ALARMID_USERID_FORMAT, alarm.getIdentifier(), userId));
        }
        // Close, like handle and release, takes an optional ticket identifier and user id and
        // makes no state check.
        final String message = "Close Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // The CLOSE action is built from the implementation resolved for this alarm and
            // problem.
            action = supportedActions.newAction(ActionReference.CLOSE);
            // Set user Id
            setUserId(userId, action, supportedActions);
            // Add call to interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // The ticket identifier goes straight to the implementation, which decides how it
                // is used on the CLOSE action.
                action = supportedActions.closeAlarm(action, scenario, alarm, problem, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                // A started action is also returned to the caller; if the implementation returned
                // null, null is returned.
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "closeAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the clear Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be cleared.
     * @return action.
     */
    public static Action clearAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "clearAlarm()", alarm.getIdentifier());
        }
        // Clear takes no user id, so no UserId command can be added to CLEAR actions.
        final String message = "Clear Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        // Check that operation is not useless
        Action action = null;
        // AlarmChecker.CLEARED decides whether the alarm is already cleared. If it is, only a
        // warning is logged, the status is unchanged, and null is returned.
        if (AlarmChecker.CLEARED.test(alarm)) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("You are requesting to clear an alarm already CLEARED. This is useless, please check your code!");
            }
        } else {
            try {
                final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
                // CLEAR is built only for alarms that pass the check above.
                action = supportedActions.newAction(ActionReference.CLEAR);
                // Add call to Interface of SupportedActions

                // Ignore exceptions on SupportedActions methods
                try {
                    // An exception here degrades the scenario, but the CLEAR action from newAction
                    // is still executed.
                    action = supportedActions.clearAlarm(action, scenario, alarm, problem);
                } catch (Exception e) {
                    // add cause to error in status and trace
                    final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                    LogHelper.logErrorDebug(LOG, m, e);
                    scenario.setStatus(m, ScenarioStatus.Degraded);
                }
                if (action != null) {
                    registerExecuteAsyncAndUpdate(scenario, action, message);
                }
            } catch (UcaActionInitializationException e) {
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
            } catch (InvalidSupportedActions e) {
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
                scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
            }
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "clearAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the delete Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be deleted.
     * @return action.
     */
    public static Action deleteAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "deleteAlarm()", alarm.getIdentifier());
        }
        // Delete makes no state check and takes no user id, so each call resolves the
        // implementation and builds a DELETE action.
        final String message = "Delete Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // A lookup or initialization failure means no DELETE action exists, and null is
            // returned.
            action = supportedActions.newAction(ActionReference.DELETE);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // The implementation decides the final DELETE action; a thrown exception keeps the
                // one from newAction.
                action = supportedActions.deleteAlarm(action, scenario, alarm, problem);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "deleteAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the updateAlarm Action on the given open alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be updated.
     * @param problem
     *            The problem
     * @param attributes
     *            The list of key/value attributes to be set on the alarm.
     * @return action.
     */
    public static Action updateAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, List<KV> attributes) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "updateAlarm()", alarm.getIdentifier());
        }
        // The label names the alarm for logs and status text; the attribute values themselves are
        // not logged.
        final String message = "Update Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // Attribute updates reuse the SETATTR reference that setGenericAttribute also uses.
            // Here the KV list goes to updateAlarm with an explicit problem, rather than a Command
            // resolved through the default problem.
            action = supportedActions.newAction(ActionReference.SETATTR);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // The attributes list is passed unchanged; an empty or null list is left to the
                // implementation.
                action = supportedActions.updateAlarm(action, scenario, alarm, problem, attributes);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "updateAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the acknowledge Action on the given open alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be acknowledged.
     * @param problem
     *            The problem.
     * @return action.
     */
    public static Action acknowledgeAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem) {
        // Overload with no user id, so the ACK action carries no UserId command.
        return acknowledgeAlarm(scenario, alarm, problem, null);
    }

    /**
     * Acknowledges on behalf of an optional user: a non-null userId becomes a UserId command for
     * TeMIP-based implementations. No check is made on whether the alarm is already acknowledged.
     */
    public static Action acknowledgeAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem, String userId) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "acknowledgeAlarm()", String.format(ALARMID_USERID_FORMAT, alarm.getIdentifier(), userId));
        }
        final String message = "Acknowledge Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // ACK is built before the user id is attached, and both happen before the
            // implementation call.
            action = supportedActions.newAction(ActionReference.ACK);
            // Set user Id
            setUserId(userId, action, supportedActions);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // A thrown exception degrades the scenario while the prepared ACK action is still
                // started.
                action = supportedActions.acknowledgeAlarm(action, scenario, alarm, problem);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "acknowledgeAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Execute the unacknowledge Action on the given open alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be unacknowledged.
     * @return action.
     */
    public static Action unacknowledgeAlarm(Scenario scenario, Alarm alarm, ProblemInterface problem) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "unacknowledgeAlarm()", alarm.getIdentifier());
        }
        // The label names the alarm for logging and any initialization status.
        final String message = "Unacknowledgement Alarm [" + alarm.getIdentifier() + "]";
        if (LOG.isDebugEnabled()) {
            LOG.debug(message);
        }

        Action action = null;
        try {
            final SupportedActions supportedActions = retrieveSupportedActions(alarm, problem);
            // UNACK carries no user id, since this method takes none, unlike acknowledgeAlarm.
            action = supportedActions.newAction(ActionReference.UNACK);
            // Add call to Interface of SupportedActions

            // Ignore exceptions on SupportedActions methods
            try {
                // An exception here keeps the UNACK action from newAction, which is then still
                // executed.
                action = supportedActions.unacknowledgeAlarm(action, scenario, alarm, problem);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "unacknowledgeAlarm()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /*---------------------------------------------------------*
     * Alarm Association for History Navigation (ActionGroup)
     *---------------------------------------------------------*/

    /**
     * Associate alarms for History Navigation based on the trigger event of the group and the associated problem.
     * 
     * @param scenario
     *            The Scenario used to create the problem
     * @param group
     *            The group which require a problem Alarm. The group used to retrieve the masterAlarmId
     * @param children
     *            The list of alarms to associate
     * @param problem
     *            The problem
     */
    public static Action associateAlarmsForHistoryNavigation(Scenario scenario, Group group, Collection<Alarm> children, ProblemInterface problem) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "associateAlarmsForHistoryNavigation(Group)", group.getName());
        }
        // The label prefers the problem alarm's identifier and falls back to the group name, so it
        // can be built for a group with no problem alarm yet.
        String message = "Alarm Association ";
        if (group.getProblemAlarm() != null) {
            message = message + "for " + group.getProblemAlarm().getIdentifier();
        } else {
            message = message + "for " + group.getName();
        }

        Action action = null;
        SupportedActions supportedActions = null;
        try {
            // A trigger that is an Alarm selects the implementation; otherwise the group's problem
            // alarm does. When there is neither, supportedActions stays null.
            if ((group.getTriggerEvent() != null) && (group.getTriggerEvent() instanceof Alarm)) {
                supportedActions = retrieveSupportedActions((Alarm) group.getTriggerEvent(), problem);
            } else if (group.getProblemAlarm() != null) {
                supportedActions = retrieveSupportedActions(group.getProblemAlarm(), problem);
            }
            if (supportedActions != null) {
                // GROUP is the action reference used for history-navigation association.
                action = supportedActions.newAction(ActionReference.GROUP);
                // Ignore exceptions on SupportedActions methods
                try {
                    // The children collection is passed unchanged with the group. If the
                    // implementation throws, the GROUP action from newAction is still executed.
                    action = supportedActions.associateAlarmsForHistoryNavigation(action, scenario, group, children, problem);
                } catch (Exception e) {
                    // add cause to error in status and trace
                    final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                    LogHelper.logErrorDebug(LOG, m, e);
                    scenario.setStatus(m, ScenarioStatus.Degraded);
                }
                if (action != null) {
                    registerExecuteAsyncAndUpdate(scenario, action, message);
                }
            } else {
                // With no alarm to choose from, the error is logged and the status is set.
                // InvalidSupportedActions is then thrown into the catch below, which logs it again
                // and sets the status once more with the initialization prefix; the method returns
                // null.
                final String m = String.format(EXCEPTION_WHILE_RETRIEVING_SUPPORTED_ACTION, group.getName());
                LOG.error(m);
                // Error but NOT blocking: problem without problem Alarm
                scenario.setStatus(m, ScenarioStatus.Degraded);
                throw new InvalidSupportedActions(m);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            // The exit trace prints null whenever no GROUP action was built.
            LogHelper.exit(LOG, "associateAlarmsForHistoryNavigation(Group)", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Dissociate alarms
     * 
     * @param scenario
     *            The Scenario used to create the problem
     * @param group
     *            The group which require a problem Alarm. The group used to retrieve the masterAlarmId
     * @param children
     *            The list of alarms to dissociate
     * @param problem
     *            The problem
     */
    public static Action dissociateAlarmsForHistoryNavigation(Scenario scenario, Group group, Collection<Alarm> children, ProblemInterface problem) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "dissociateAlarmsForHistoryNavigation(Group)", group.getName());
        }
        // The label reads the group's problem alarm outside any try block, so the group must have
        // a problem alarm. A null one ends the call with a NullPointerException to the caller.
        final String message = "Alarm Dissociation for " + group.getProblemAlarm().getIdentifier();

        Action action = null;
        try {
            // Only a trigger alarm can select the implementation here; unlike association, there
            // is no fallback to the problem alarm. A group whose trigger is not an Alarm returns
            // null without any status change.
            if ((group.getTriggerEvent() != null) && (group.getTriggerEvent() instanceof Alarm)) {
                final SupportedActions supportedActions = retrieveSupportedActions((Alarm) group.getTriggerEvent(), problem);
                // UNGROUP is the reverse of the GROUP reference used for association.
                action = supportedActions.newAction(ActionReference.UNGROUP);
                // Ignore exceptions on SupportedActions methods
                try {
                    action = supportedActions.dissociateAlarmsForHistoryNavigation(action, scenario, group, children, problem);
                } catch (Exception e) {
                    // add cause to error in status and trace
                    final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                    LogHelper.logErrorDebug(LOG, m, e);
                    scenario.setStatus(m, ScenarioStatus.Degraded);
                }
            }
            // action is still null whenever the trigger was not an Alarm, so nothing is registered
            // in that case.
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "dissociateAlarmsForHistoryNavigation(Group)", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /*--------------------------------------*
     * Alarm push Attributes Actions (PB)
     *--------------------------------------*/

    /**
     * Execute the setPbField Action on the given alarm.
     * 
     * @param scenario
     *            The current Scenario
     * @param alarm
     *            The alarm to be pushed with attributes.
     * @param qualifier
     *            The object containing values to be pushed in the alarm
     * @return action.
     */
    public static Action setHistoryNavigation(Scenario scenario, Alarm alarm, Qualifier qualifier) {
        if (LOG.isTraceEnabled()) {
            // qualifier.toString() is evaluated only under trace logging, so a null qualifier
            // fails here only when trace is enabled.
            LogHelper.enter(LOG, "setHistoryNavigation()", String.format("%s [%s]", alarm.getIdentifier(), qualifier.toString()));
        }
        // The label uses the "setPbField" wording, which appears in log and status text.
        final String message = "setPbField for " + alarm.getIdentifier();

        Action action = null;
        try {
            // No problem is passed in, so the implementation comes from the scenario's default
            // problem, looked up through PD_Service_Util.
            final SupportedActions supportedActions = retrieveSupportedActions(scenario, alarm);
            // SETHISTORY is the reference used for pushing history-navigation values to an alarm.
            action = supportedActions.newAction(ActionReference.SETHISTORY);
            // Ignore exceptions on SupportedActions methods
            try {
                // The qualifier is handed to the implementation, which sets its values on the
                // action. A thrown exception keeps the SETHISTORY action from newAction.
                action = supportedActions.setHistoryNavigation(action, scenario, alarm, qualifier);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setHistoryNavigation()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * History navigation for events is not supported: no action is created.
     * 
     * @param scenario
     *            The current Scenario
     * @param event
     *            The event
     * @param qualifier
     *            The event qualifier
     * @return always null.
     */
    public static Action setHistoryNavigation(Scenario scenario, Event event, EventQualifier qualifier) {
        // Only tracing happens here: the event identifier and qualifier are read for the trace
        // line, and the method returns null for every event.
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setHistoryNavigation()", String.format("%s [%s]", event.getIdentifier(), qualifier.toString()));
            LOG.trace("TODO? -> returns null for the mo.");
        }
        return null;
    }

    /*-----------------------------------------------------*
     * Generic Alarm and TroubleTicket Attributes Actions
     *------------------------------------------------------*/

    /**
     * setAttribute.
     * 
     * @param scenario
     *            The scenario
     * @param alarm
     *            The alarm
     * @param command
     *            The command to set.
     * @return the action
     */
    public static Action setGenericAttribute(Scenario scenario, Alarm alarm, Command command) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setGenericAttribute()", alarm.getIdentifier());
        }
        // The label names the alarm; the command content is not logged.
        final String message = "setAttribute for " + alarm.getIdentifier();

        Action action = null;
        try {
            // As in setHistoryNavigation, the implementation is resolved through the scenario's
            // default problem.
            final SupportedActions supportedActions = retrieveSupportedActions(scenario, alarm);
            // SETATTR is shared with updateAlarm; here the payload is a Command rather than a KV
            // list.
            action = supportedActions.newAction(ActionReference.SETATTR);
            // Ignore exceptions on SupportedActions methods
            try {
                // The Command is passed through unchanged; if the implementation throws, the
                // SETATTR action from newAction is still executed.
                action = supportedActions.setGenericAttribute(action, scenario, alarm, command);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedActions.getClass().getName(), supportedActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setGenericAttribute()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * setTroubleTicketGenericAttribute.
     * 
     * @param scenario
     *            The scenario
     * @param problem
     *            The problem
     * @param troubleTicketIdentifier
     *            The identifier of the TT
     * @param alarm
     *            The alarm
     * @param command
     *            The command to set.
     * @return the action
     */
    public static Action setTroubleTicketGenericAttribute(Scenario scenario, ProblemInterface problem, String troubleTicketIdentifier, Alarm alarm, Command command) {
        Action action = null;
        try {
            // A failed trouble-ticket lookup is reported here, because the private overload
            // receives an already-resolved implementation and handles only initialization
            // failures. The status carries the exception message after a newline.
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(alarm, problem);
            // Null is returned if the lookup failed, or whatever the private overload produced.
            action = setTroubleTicketGenericAttribute(supportedTroubleTicketActions, scenario, troubleTicketIdentifier, alarm, command);
        } catch (InvalidSupportedTroubleTicketActions e) {
            final String message = "setAttribute for " + troubleTicketIdentifier;
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }
        return action;
    }

    /**
     * setTroubleTicketGenericAttribute.
     * 
     * @param scenario
     *            The scenario
     * @param troubleTicketIdentifier
     *            The identifier of the TT
     * @param alarm
     *            The alarm
     * @param command
     *            The command to set.
     * @return the action
     */
    public static Action setTroubleTicketGenericAttribute(Scenario scenario, String troubleTicketIdentifier, Alarm alarm, Command command) {
        Action action = null;
        try {
            // Same as the overload above, except that the problem is the scenario's default one,
            // found through PD_Service_Util.
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(scenario, alarm);
            action = setTroubleTicketGenericAttribute(supportedTroubleTicketActions, scenario, troubleTicketIdentifier, alarm, command);
        } catch (InvalidSupportedTroubleTicketActions e) {
            // The label is built only in this error path, with the ticket identifier rather than
            // the alarm identifier.
            final String message = "setAttribute for " + troubleTicketIdentifier;
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }
        return action;
    }

    /**
     * setTroubleTicketGenericAttribute.
     * 
     * @param scenario
     *            The scenario
     * @param troubleTicketIdentifier
     *            The identifier of the TT
     * @param alarm
     *            The alarm
     * @param command
     *            The command to set.
     * @return the action
     */
    private static Action setTroubleTicketGenericAttribute(SupportedTroubleTicketActions supportedTroubleTicketActions, Scenario scenario, String troubleTicketIdentifier,
            Alarm alarm, Command command) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setTroubleTicketGenericAttribute()", troubleTicketIdentifier);
        }
        // The label names the trouble ticket; it appears in the execution-failure log and the
        // initialization status.
        final String message = "setAttribute for " + troubleTicketIdentifier;

        Action action = null;
        try {
            // A trouble-ticket implementation exposes either one generic action reference or, when
            // UMB-based, a separate reference per operation; here the set-generic-attribute one is
            // picked. Each trouble-ticket method below repeats this choice with its own UMB
            // reference.
            if (!supportedTroubleTicketActions.isUmbBased()) {
                action = new Action(supportedTroubleTicketActions.getActionReference());
            } else {
                action = new Action(supportedTroubleTicketActions.getUMBActionReferences().getUMBTroubleTicketActionReferenceSetGenericAttribute());
            }
            // The synchronization key is set from the implementation's default before the
            // implementation sees the action. registerExecuteAsyncAndUpdate later executes with
            // the action's own key.
            action.setSynchronizationKey(supportedTroubleTicketActions.getDefaultSynchronizationKey());
            // Ignore exceptions on SupportedActions methods
            try {
                // The alarm and Command go to the implementation with the ticket identifier. A
                // thrown exception keeps the Action constructed above, which is still executed.
                action = supportedTroubleTicketActions.setTroubleTicketGenericAttribute(action, scenario, troubleTicketIdentifier, alarm, command);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedTroubleTicketActions.getClass().getName(),
                        supportedTroubleTicketActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setTroubleTicketGenericAttribute()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /*--------------------------------------*
     * TroubleTicket Actions
     *--------------------------------------*/

    public static Action createTroubleTicket(Scenario scenario, Group group, ProblemInterface problem, List<Alarm> alarmsToAssociate) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "createTroubleTicket()", group.getName());
        }
        // The group's hash code is added to the name to tell apart groups that share a name, e.g.
        // "Creation TroubleTicket for [G][12345]".
        final String message = String.format("Creation TroubleTicket for [%s][%d]", group.getName(), group.hashCode());

        Action action = null;
        try {
            // The group's problem alarm selects the implementation and is also passed to
            // createTroubleTicket with the alarms to associate.
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(group.getProblemAlarm(), problem);
            // Non-UMB implementations use their single action reference; UMB ones use the
            // create-ticket reference.
            if (!supportedTroubleTicketActions.isUmbBased()) {
                action = new Action(supportedTroubleTicketActions.getActionReference());
            } else {
                action = new Action(supportedTroubleTicketActions.getUMBActionReferences().getUMBTroubleTicketActionReferenceCreateTT());
            }
            // The default synchronization key is applied before the implementation call, so the
            // implementation can still change it.
            action.setSynchronizationKey(supportedTroubleTicketActions.getDefaultSynchronizationKey());
            // Ignore exceptions on SupportedActions methods
            try {
                // If the implementation throws, the constructed action is still started and the
                // group is still marked as pending below.
                action = supportedTroubleTicketActions.createTroubleTicket(action, scenario, group, problem, group.getProblemAlarm(), alarmsToAssociate);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedTroubleTicketActions.getClass().getName(),
                        supportedTroubleTicketActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            // A started creation is recorded in the group vars as troubleTicket pending, with its
            // action id. The actionId key is the same one createProblemAlarm writes, so the later
            // call overwrites it.
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
                group.getVar().put("troubleTicket", "pending");
                group.getVar().put("actionId", action.getActionId());
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedTroubleTicketActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "createTroubleTicket()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Associates an existing ticket with alarms of a group. The implementation is chosen from the
     * group's selected alarm, found through CommonFactory, or from the first alarm to associate
     * when none is selected.
     */
    public static Action associateTroubleTicket(Scenario scenario, Group group, ProblemInterface problem, List<Alarm> alarmsToAssociate, String troubleTicketIdentifer) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "associateTroubleTicket()", group.getName());
        }
        final String message = String.format("Associate TroubleTicket [%s] to [%s]", troubleTicketIdentifer, group.getName());

        Action action = null;
        try {
            Alarm problemOrServiceAlarm = CommonFactory.getSelectedAlarm(group);
            // With no selected alarm, the first list element is used, so alarmsToAssociate must
            // then be non-empty. An empty list throws IndexOutOfBoundsException, which none of the
            // catches here handle.
            if (problemOrServiceAlarm == null) {
                problemOrServiceAlarm = alarmsToAssociate.get(0);
            }
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(problemOrServiceAlarm, problem);
            if (!supportedTroubleTicketActions.isUmbBased()) {
                action = new Action(supportedTroubleTicketActions.getActionReference());
            } else {
                // UMB implementations use the associate-ticket reference; others use their single
                // reference.
                action = new Action(supportedTroubleTicketActions.getUMBActionReferences().getUMBTroubleTicketActionReferenceAssociateTT());
            }
            action.setSynchronizationKey(supportedTroubleTicketActions.getDefaultSynchronizationKey());
            // Ignore exceptions on SupportedActions methods
            try {
                // The full list and the ticket identifier are passed unchanged, whichever alarm
                // was used for the lookup.
                action = supportedTroubleTicketActions.associateTroubleTicket(action, scenario, group, problem, alarmsToAssociate, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedTroubleTicketActions.getClass().getName(),
                        supportedTroubleTicketActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedTroubleTicketActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "associateTroubleTicket()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Dissociates a ticket from the given alarms. The implementation is chosen from the group's
     * problem alarm, not from the alarms being dissociated.
     */
    public static Action dissociateTroubleTicket(Scenario scenario, Group group, ProblemInterface problem, List<Alarm> alarmsToDissociate, String troubleTicketIdentifer) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "dissociateTroubleTicket()", group.getName());
        }
        final String message = String.format("Dissociate TroubleTicket [%s] to [%s]", troubleTicketIdentifer, group.getName());

        Action action = null;
        try {
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(group.getProblemAlarm(), problem);
            if (!supportedTroubleTicketActions.isUmbBased()) {
                action = new Action(supportedTroubleTicketActions.getActionReference());
            } else {
                // UMB implementations use the dissociate-ticket reference.
                action = new Action(supportedTroubleTicketActions.getUMBActionReferences().getUMBTroubleTicketActionReferenceDissociateTT());
            }
            action.setSynchronizationKey(supportedTroubleTicketActions.getDefaultSynchronizationKey());
            // Ignore exceptions on SupportedActions methods
            try {
                // A thrown exception degrades the scenario, but the constructed action is still
                // registered and executed.
                action = supportedTroubleTicketActions.dissociateTroubleTicket(action, scenario, group, problem, alarmsToDissociate, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedTroubleTicketActions.getClass().getName(),
                        supportedTroubleTicketActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedTroubleTicketActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "dissociateTroubleTicket()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /**
     * Closes a ticket. As with dissociation, the group's problem alarm picks the implementation,
     * and the group and problem are passed on with the identifier.
     */
    public static Action closeTroubleTicket(Scenario scenario, Group group, ProblemInterface problem, String troubleTicketIdentifer) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "closeTroubleTicket()", group.getName());
        }
        final String message = String.format("Close TroubleTicket [%s]", troubleTicketIdentifer);

        Action action = null;
        try {
            final SupportedTroubleTicketActions supportedTroubleTicketActions = retrieveSupportedTroubleTicketActions(group.getProblemAlarm(), problem);
            if (!supportedTroubleTicketActions.isUmbBased()) {
                action = new Action(supportedTroubleTicketActions.getActionReference());
            } else {
                // UMB implementations use the close-ticket reference.
                action = new Action(supportedTroubleTicketActions.getUMBActionReferences().getUMBTroubleTicketActionReferenceCloseTT());
            }
            action.setSynchronizationKey(supportedTroubleTicketActions.getDefaultSynchronizationKey());
            // Ignore exceptions on SupportedActions methods
            try {
                // The implementation may replace or null the action; a null result returns null
                // without starting anything.
                action = supportedTroubleTicketActions.closeTroubleTicket(action, scenario, group, problem, troubleTicketIdentifer);
            } catch (Exception e) {
                // add cause to error in status and trace
                final String m = String.format(EXCEPTION_WHILE_EXECUTING_SUPPORTED_ACTION, supportedTroubleTicketActions.getClass().getName(),
                        supportedTroubleTicketActions.getName());
                LogHelper.logErrorDebug(LOG, m, e);
                scenario.setStatus(m, ScenarioStatus.Degraded);
            }
            if (action != null) {
                registerExecuteAsyncAndUpdate(scenario, action, message);
            }
        } catch (UcaActionInitializationException e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message, ScenarioStatus.Degraded);
        } catch (InvalidSupportedTroubleTicketActions e) {
            LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_INITIALIZING_ACTION + message, e);
            scenario.setStatus(EXCEPTION_WHILE_INITIALIZING_ACTION + message + "\n" + e.getMessage(), ScenarioStatus.Degraded);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "closeTroubleTicket()", (action == null) ? null : String.valueOf(action.getActionId()));
        }
        return action;
    }

    /*--------------------*
     * Internal Methods
     *--------------------*/

    /**
     * If Action has been correctly created, add it to the current scenario, call executeAsync on it and update it in the scenario session.
     * 
     * @param scenario
     *            Current Scenario
     * @param action
     *            Action created
     */
    static void registerExecuteAsyncAndUpdate(Scenario scenario, Action action, String message) {
        // A null action is a no-op, so a caller's result can be passed in without a check.
        if (action != null) {
            if (LOG.isTraceEnabled()) {
                LogHelper.method(LOG, "registerExecuteAsyncAndUpdate()", String.valueOf(action.getActionId()));
            }
            // register action before executing it
            scenario.addAction(action);
            try {
                // Execution uses the action's current synchronization key, which the
                // trouble-ticket methods set from their implementation's default.
                action.executeAsync(action.getSynchronizationKey());
            } catch (UcaActionExecutionException e) {
                // An execution failure is only logged: the scenario status is not degraded, the
                // action stays registered, and no exception reaches the caller.
                LogHelper.logErrorDebug(LOG, EXCEPTION_WHILE_EXECUTING_ACTION + message, e);
                // ..but don't throw UcaActionExecutionException
            }
            // The session update runs whether or not executeAsync threw, so the session sees the
            // action after the execution attempt.
            scenario.getSession().update(action);
        }
    }

    /**
     * Call retrieveProblemDefault() to retrieve the associated problem and call retrieveSupportedActions(Alarm, Problem)
     * .
     * 
     * @param scenario
     *            The Scenario
     * @param alarm
     *            The alarm
     * @return the supportedActions.
     */
    public static SupportedActions retrieveSupportedActions(Scenario scenario, Alarm alarm) throws InvalidSupportedActions {
        // Resolves the scenario's default problem through PD_Service_Util and delegates; this
        // serves the methods that take no problem argument.
        final ProblemInterface problemInterface = PD_Service_Util.retrieveProblemDefault(scenario);
        return retrieveSupportedActions(alarm, problemInterface);
    }

    /**
     * Retrieve the supportedActions to be used for this alarm based on the problem, by calling chooseSupportedActions on the problem.
     * 
     * @param alarm
     *            The alarm
     * @param problem
     *            The associated problem
     * @return the supportedActions.
     */
    public static SupportedActions retrieveSupportedActions(Alarm alarm, ProblemInterface problem) throws InvalidSupportedActions {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "retrieveSupportedActions()", alarm.getIdentifier());
        }

        SupportedActions supportedActions;
        try {
            // The problem chooses among its own supported actions for this alarm, and is itself
            // passed as the second argument.
            supportedActions = problem.chooseSupportedActions(alarm, problem);
        } catch (Exception e) {
            // An exception from the choice is wrapped with its cause. The message lists the
            // problem's supported-action keys, the alarm identifier, the problem context name
            // (null when there is no context), the alarm's source and its passing filter tags.
            final String message = String.format("Unable to retrieve supportedActions in [%s] for alarm [%s] / Problem [%s] / Source [%s] / Tags [%s]",
                    problem.getSupportedActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(),
                    alarm.getSourceIdentifier(), alarm.getPassingFiltersTags());
            throw new InvalidSupportedActions(message, e);
        }
        // A null choice is also an error, thrown without a cause, so this method never returns a
        // null implementation.
        if (supportedActions == null) {
            final String message = String.format("Unable to retrieve supportedActions in [%s] for alarm [%s] / Problem [%s] / Source [%s] / Tags [%s]",
                    problem.getSupportedActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(), alarm.getSourceIdentifier(),
                    alarm.getPassingFiltersTags());
            throw new InvalidSupportedActions(message);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "retrieveSupportedActions()", supportedActions.getName());
        }
        return supportedActions;
    }

    /**
     * chooseSupportedInternalActions.
     * 
     * @param alarm
     *            the alarm
     * @param problem
     *            The associated problem
     * @return the supportedActions for internal alarms
     */
    public static SupportedActions retrieveSupportedInternalActions(Alarm alarm, ProblemInterface problem) throws InvalidSupportedActions {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "retrieveSupportedInternalActions()", alarm.getIdentifier());
        }

        SupportedActions supportedActions;
        try {
            // Same contract as retrieveSupportedActions, but through
            // chooseSupportedInternalActions; the error text still lists the keys of
            // getSupportedActions().
            supportedActions = problem.chooseSupportedInternalActions(alarm, problem);
        } catch (Exception e) {
            // keep cause in the thrown exception
            final String message = String.format("Unable to retrieve INTERNAL supportedActions in [%s] for alarm [%s] / Problem [%s] / Source [%s] / Tags [%s]",
                    problem.getSupportedActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(),
                    alarm.getSourceIdentifier(), alarm.getPassingFiltersTags());
            throw new InvalidSupportedActions(message, e);
        }
        // A null internal choice is raised without a cause, so callers either get an
        // implementation or an exception.
        if (supportedActions == null) {
            final String message = String.format("Unable to retrieve INTERNAL supportedActions in [%s] for alarm [%s] / Problem [%s] / Source [%s] / Tags [%s]",
                    problem.getSupportedActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(), alarm.getSourceIdentifier(),
                    alarm.getPassingFiltersTags());
            throw new InvalidSupportedActions(message);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "retrieveSupportedInternalActions()", supportedActions.getName());
        }

        return supportedActions;
    }

    /**
     * Retrieve the supportedTroubleTicketActions 
     */
    public static SupportedTroubleTicketActions retrieveSupportedTroubleTicketActions(Scenario scenario, Alarm alarm) throws InvalidSupportedTroubleTicketActions {

        // Resolves the scenario's default problem and delegates, as the SupportedActions overload
        // does.
        final ProblemInterface problemInterface = PD_Service_Util.retrieveProblemDefault(scenario);
        return retrieveSupportedTroubleTicketActions(alarm, problemInterface);
    }

    public static SupportedTroubleTicketActions retrieveSupportedTroubleTicketActions(Alarm alarm, ProblemInterface problem) throws InvalidSupportedTroubleTicketActions {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "retrieveSupportedTroubleTicketActions()", alarm.getIdentifier());
        }

        SupportedTroubleTicketActions supportedTroubleTicketActions;
        try {
            // The trouble-ticket choice has the same two failure paths, thrown as
            // InvalidSupportedTroubleTicketActions. The message lists the trouble-ticket keys and,
            // unlike the action lookups, omits the alarm's source.
            supportedTroubleTicketActions = problem.chooseSupportedTroubleTicketActions(alarm, problem);
        } catch (Exception e) {
            final String message = String.format("Unable to retrieve supportedTroubleTicketActions in [%s] for alarm [%s] / Problem [%s] / Tags [%s]",
                    problem.getSupportedTroubleTicketActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(), alarm.getPassingFiltersTags());
            throw new InvalidSupportedTroubleTicketActions(message, e);
        }
        // A null choice is raised without a cause, so the trouble-ticket methods always receive a
        // non-null implementation.
        if (supportedTroubleTicketActions == null) {
            final String message = String.format("Unable to retrieve supportedTroubleTicketActions in [%s] for alarm [%s] / Problem [%s] / Tags [%s]",
                    problem.getSupportedTroubleTicketActions().keySet(), alarm.getIdentifier(), (problem.getProblemContext() == null) ? null : problem.getProblemContext().getName(), alarm.getPassingFiltersTags());
            throw new InvalidSupportedTroubleTicketActions(message);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "retrieveSupportedTroubleTicketActions()", supportedTroubleTicketActions.getName());
        }
        return supportedTroubleTicketActions;
    }

    /**
     * Set the user Id in the given action.
     * Only TemipActions currently support user identification.
     */
    private static void setUserId(String userId, Action action, SupportedActions supportedActions) {
        // The UserId command is added only for a non-null user id and a TeMIPActionsFactory
        // implementation; for any other implementation, the id is dropped without a log entry.
        if (userId != null && supportedActions instanceof TeMIPActionsFactory) {
            action.addCommand("UserId", userId);
        }
    }
}

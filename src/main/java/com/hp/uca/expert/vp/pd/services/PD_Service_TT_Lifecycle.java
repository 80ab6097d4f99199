package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.troubleticket.TroubleTicket;
import com.hp.uca.expert.troubleticket.TroubleTicketStatus;
import com.hp.uca.expert.vp.common.services.IM_Service_TroubleTicket;
import com.hp.uca.expert.vp.common.util.SearchableEnum;
import com.hp.uca.expert.vp.im.config.TroubleTicketPropagationPolicy;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.x733alarm.AttributeChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to process life cycle of TroubleTicket within the problem Scope
 * 
 *
 */
public class PD_Service_TT_Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_TT_Lifecycle.class);

    /**
     * Private constructor
     */
    private PD_Service_TT_Lifecycle() {
    }

    /**
     * Method called when a TT is added in a given group in order to process related alarms depending on the state of
     * the trouble ticket
     * 
     */
    public static void onTicketIsAttachedToGroup(TroubleTicket tt, Group group, ProblemInterface p) {

        // register trouble ticket identifier in Group object if not set
        if ((null != group) && (null == group.getTroubleTicketIdentifier())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("onTicketIsAttachedToGroup(): Setting TroubleTicketIdentifier of group %s = %s",
                        group.getName(), tt.getIdentifier()));
            }
            // Only the first attached ticket is recorded; a group that already holds an identifier
            // keeps it.
            group.setTroubleTicketIdentifier(tt.getIdentifier());
        }
        // A set is used so an alarm listed both by the ticket and by the group is processed once.
        Set<String> relatedAlarmsToProcess = new HashSet<String>();

        // first check TT related alarms
        if (null != tt.getRelatedAlarms()) {
            relatedAlarmsToProcess.addAll(tt.getRelatedAlarms());
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("onTicketIsAttachedToGroup(): Preparing to handle related alarms: %s ",
                        relatedAlarmsToProcess));
            }
        }

        // handle group alarms
        List<Alarm> groupAlarmsToProcess = retrieveListOfAlarmsToProcess(group);
        // groupAlarmsToProcess is never null here; the group check still guards the
        // group.getName() call in the trace below.
        if ((null != group) && (null != groupAlarmsToProcess)) {

            // retrieve relatedAlarm list in format: id%sourceid
            relatedAlarmsToProcess.addAll(IM_Service_TroubleTicket.computeRelatedAlarms(groupAlarmsToProcess));
            if (LOG.isTraceEnabled()) {
                final List<String> groupAlarmIds = new ArrayList<String>();
                for (final Alarm alarm : groupAlarmsToProcess) {
                    groupAlarmIds.add(alarm.getIdentifier());
                }
                LOG.trace(String.format(
                        "onTicketIsAttachedToGroup(): Preparing to handle group [%s] alarms: %s",
                        group.getName(), groupAlarmIds));
            } // end if
        } // end if

        // Ticket status decides whether the collected alarms are handled (open ticket) or closed
        // (finished ticket). Any other status leaves the alarms untouched, although the group
        // identifier may already have been set above.
        switch (tt.getStatus()) {
            case New:
            case Acknowledged:
                // for new created trouble ticket
                handleRelatedAlarms(tt, relatedAlarmsToProcess, p);
                break;
            case Canceled:
            case Closed:
            case Resolved:
                // for retrieved trouble ticket, set related alarms with closed status
                closeRelatedAlarms(tt, relatedAlarmsToProcess, p);
                // tell Trouble ticket delivery subscriber that this ticket is no more eligible for business logic
                // and so must not be processed because retrieved from backup
                tt.setAboutToBeRetracted(true);
                // do not forget to update trouble ticket with the new properties set above
                p.getScenario().getSession().update(tt);
                break;
            default:
                // do nothing just neither acknowledged, neither canceled, neither resolved nor closed
                break;
        } // end switch
    }// end method

    /**
     * Builds the alarms a newly attached ticket applies to: the problem alarm first, then, unless
     * the problem's propagation policy for the trigger event is NONE, every other non-null alarm
     * of the group. Returns an empty list, never null, when the group is null.
     */
    private static List<Alarm> retrieveListOfAlarmsToProcess(Group group) {
        List<Alarm> alarmsToProcess = new ArrayList<Alarm>();
        if (group != null) {
            if (group.getProblemAlarm() != null) {
                alarmsToProcess.add(group.getProblemAlarm());
            } // end if
            // retrieve group policy for trouble ticket attached to alarm in group
            final TroubleTicketPropagationPolicy tagPropagation = SearchableEnum
                    .search(TroubleTicketPropagationPolicy.class,
                            ((ProblemContext) group.getProblemContext()).getProblem()
                                    .getTroubleTicketPropagateFromProblemAlarm(
                                            group.getTriggerEvent()));

            if (!TroubleTicketPropagationPolicy.NONE.equals(tagPropagation)) {
                // The group's alarm list is walked while holding the alarms map monitor, so that
                // concurrent changes to the group made under the same lock cannot interleave with
                // the iteration.
                synchronized (group.getAlarmsMap()) {
                    for (Alarm alarm : group.getAlarmList()) {
                        // Reference comparison skips the problem alarm, which was already added
                        // above, so it is not listed twice.
                        if ((alarm != null) && (alarm != group.getProblemAlarm())) {
                            alarmsToProcess.add(alarm);
                        } // end if
                    } // end for
                } // end synchronized
            } // end if
        } // end if
        return alarmsToProcess;
    }// end method

    /**
     * Method called when a TT changes and is no more attached to a given group in order to process related alarms
     * depending on the state of the trouble ticket
     * 
     */
    public static void onTicketIsNoMoreEligible(TroubleTicket tt, Group group, ProblemInterface p) {
        // The identifier is cleared only when the group still points at this ticket, so a group
        // that has already been taken by another ticket keeps that ticket. The group must not be
        // null here.
        if ((null != group.getTroubleTicketIdentifier())
                && group.getTroubleTicketIdentifier().equals(tt.getIdentifier())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format(
                        "onTicketIsNoMoreEligible(): Clearing TroubleTicketIdentifier [%s] of group %s",
                        tt.getIdentifier(), group.getName()));
            }
            group.setTroubleTicketIdentifier(null);
        } // end if

    }// end method

    /**
     * Method called when a TT change occurs within problem scope in order to process related alarms accordingly
     * 
     */
    public static void onTicketHasChanged(TroubleTicket tt, AttributeChange change,
            ProblemInterface p) {

        // Null ticket or change is ignored silently. Changes with an unknown or null attribute
        // name fall through without any effect.
        if ((null == tt) || (null == change)) {
            return;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("onTicketHasChanged(): Enter [tt=%s, change=%s]",
                    tt.getIdentifier(), change.toString()));
        }

        if (null != change.getName()) {
            switch (change.getName()) {
                case "status": // status has changed
                    processTroubleTicketStatusChange(tt, change, p);
                    break;
                case "relatedAlarms": // related alarms has been updated
                    processTroubleTicketRelatedAlarmsChange(tt, change, p);
                    break;
                // handle specific username updates for tt state change synchronisation
                case "acknowledgedUserId":
                    // User id changes are copied onto the ticket so that getUserId() reports the
                    // user matching the ticket's current state.
                    tt.setAcknowledgedUserId(change.getNewValue());
                    break;
                case "closedUserId":
                    tt.setClosedUserId(change.getNewValue());
                    break;
                case "canceledUserId":
                    tt.setCanceledUserId(change.getNewValue());
                    break;
                case "resolvedUserId":
                    tt.setResolvedUserId(change.getNewValue());
                    break;
                case "userId":
                    tt.setUserId(change.getNewValue());
                    break;
                default:
                    // do nothing
                    break;
            } // end switch
        } // end if

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("onTicketHasChanged(): Exit [tt=%s, change=%s]",
                    tt.getIdentifier(), change.toString()));
        }
    }// end method

    /**
     * Method called when a trouble ticket status change occur in order to process related alarms
     * 
     */
    private static void processTroubleTicketStatusChange(TroubleTicket tt, AttributeChange change,
            ProblemInterface p) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(
                    "processTroubleTicketStatusChange(): Enter [tt=%s, change=%s]",
                    tt.getIdentifier(), change.toString()));
        }

        // retrieve enum from both old and new value if not null
        final TroubleTicketStatus newStatus =
                null == change.getNewValue() ? null : TroubleTicketStatus
                        .valueOf(change.getNewValue());
        // A missing old value is treated as New, so a first status report of Closed, Resolved or
        // Canceled still closes the related alarms. A missing new value matches no case and does
        // nothing. valueOf throws on any text that is not a TroubleTicketStatus constant name.
        final TroubleTicketStatus oldStatus =
                null == change.getOldValue() ? TroubleTicketStatus.New : TroubleTicketStatus
                        .valueOf(change.getOldValue());
        // A ticket without a related alarms list has no related alarms to act on.
        final List<String> relatedAlarms = null == tt.getRelatedAlarms() ? new ArrayList<String>() : tt.getRelatedAlarms();

        // Only transitions that cross between the open group (New, Acknowledged) and the finished
        // group (Canceled, Resolved, Closed) act. Moves within one group, such as New to
        // Acknowledged, do nothing.
        switch (oldStatus) {
            case New:
            case Acknowledged:
                // in case old status is new or acknowledged, a state change to closed, resolved or canceled occurs
                // => process TT close
                if (TroubleTicketStatus.Canceled.equals(newStatus)
                        || TroubleTicketStatus.Resolved.equals(newStatus)
                        || TroubleTicketStatus.Closed.equals(newStatus)) {
                    // Alarms are closed before the ticket is flagged and updated in the session,
                    // so the closing runs while the ticket is still in scope.
                    closeRelatedAlarms(tt, relatedAlarms, p);
                    // now retract the trouble ticket from problem scope properly because closing has been processed
                    // before
                    tt.setAboutToBeRetracted(true);
                    // do not forget to update trouble ticket with the new properties set above
                    p.getScenario().getSession().update(tt);
                }
                break;
            case Canceled:
            case Resolved:
            case Closed:
                // in case old status is canceled, resolved or closed, a state change to new or acknowledged occurs
                // => process TT
                if (TroubleTicketStatus.New.equals(newStatus)
                        || TroubleTicketStatus.Acknowledged.equals(newStatus)) {
                    handleRelatedAlarms(tt, relatedAlarms, p);
                }
                break;
            default:
                // do nothing, just accept crossing tromble ticket into input queue
                break;
        } // end switch

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processTroubleTicketStatusChange(): Exit [tt=%s, change=%s]",
                    tt.getIdentifier(), change.toString()));
        }
    }// end method

    private static void processTroubleTicketRelatedAlarmsChange(TroubleTicket tt,
            AttributeChange change, ProblemInterface p) {

        if (LOG.isTraceEnabled()) {
            LOG.trace(String
                    .format("processTroubleTicketRelatedAlarmsChange(): Enter [tt=%s, change=%s]",
                            tt.getIdentifier(), change.toString()));
        }

        final Collection<String> oldRelatedAlarms = asListOfRelatedAlarms(change.getOldValue());
        final Collection<String> newRelatedAlarms = asListOfRelatedAlarms(change.getNewValue());

        // retrieve only the added alarm Ids
        final List<String> addedRelatedAlarms = new ArrayList<String>(newRelatedAlarms);
        // Set difference: for old [a,b] and new [b,c], added is [c] and removed (below) is [a].
        // Only the delta is processed, never the whole list again.
        addedRelatedAlarms.removeAll(oldRelatedAlarms);

        switch (tt.getStatus()) {
            case New:
            case Acknowledged:
                // in case status is new or acknowledged, related alarms must be cancelled or acknowledged accordingly
                handleRelatedAlarms(tt, addedRelatedAlarms, p);
                break;
            case Canceled:
            case Resolved:
            case Closed:
                // deny this update on related alarm because the trouble ticket is closed
                closeRelatedAlarms(tt, addedRelatedAlarms, p);
                break;
            default:
                // do nothing, just accept crossing tromble ticket into input queue
                break;
        } // end switch

        // process released alarms in both cases: closable state or opened state
        // retrieve only the released alarm Ids
        final List<String> removedRelatedAlarms = new ArrayList<String>(oldRelatedAlarms);
        removedRelatedAlarms.removeAll(newRelatedAlarms);
        // Removed alarms are released whatever the ticket status is, after the added ones are
        // processed.
        releaseRelatedAlarms(tt, removedRelatedAlarms, p);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(
                    "processTroubleTicketRelatedAlarmsChange(): Exit [tt=%s, change=%s]",
                    tt.getIdentifier(), change.toString()));
        }
    }// end method

    /**
     * Parses a bracketed comma list, for example "[1%x, 2%y]" gives {"1%x","2%y"}. Null, anything
     * of length 2 or less such as "[]", or text not wrapped in brackets gives an empty set.
     * Entries are trimmed and duplicates are collapsed.
     */
    private static Collection<String> asListOfRelatedAlarms(String relatedAlarms) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("asListOfRelatedAlarms(): Enter [alarmIds=%s]", relatedAlarms));
        }

        final Set<String> relAlarmsList = new HashSet<String>();

        if ((null != relatedAlarms) && (relatedAlarms.length() > 2) && relatedAlarms.startsWith("[")
                && relatedAlarms.endsWith("]")) {
            final String[] values = StringUtils.substring(relatedAlarms, 1, -1).split(",");
            for (String relAlarm : values) {
                relAlarmsList.add(relAlarm.trim());
            } // end for
        } // end if

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("asListOfRelatedAlarms(): Exit [alarmIds=%s]", relatedAlarms));
        }

        return relAlarmsList;
    }// end method

    /**
     * Determines the username (several way according to the ticket status)
     * 
     * @param tt
     */
    private static String getUserId(TroubleTicket tt) {
        // The user attributed to alarm actions is the one tied to the ticket's current status;
        // null for any other status.
        switch (tt.getStatus()) {
            case New:
                return tt.getUserId();
            case Acknowledged:
                return tt.getAcknowledgedUserId();
            case Canceled:
                return tt.getCanceledUserId();
            case Resolved:
                LOG.info(
                        "get TT resolved, userid=" + tt.toFormattedString());
                return tt.getResolvedUserId();
            case Closed:
                return tt.getClosedUserId();
            default:
                return null;
        } // end switch
    }// end method

    /**
     * Sends commands to the scenario directly in order to update the related Alarm status
     * 
     * @param tt
     * @param relatedAlarms
     * @param problem
     */
    private static void handleRelatedAlarms(TroubleTicket tt, Collection<String> relatedAlarms,
            ProblemInterface problem) {

        // The user is resolved once per call, so every alarm in the batch gets the same user.
        final String userId = getUserId(tt);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("handleRelatedAlarms(): Enter [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
            LOG.trace(String.format("handleRelatedAlarms(): Preparing to handle %d alarms",
                    relatedAlarms.size()));
        }
        // Each entry is turned into an Alarm carrying id and source id. An empty collection sends
        // no command.
        for (String relatedAlarm : relatedAlarms) {
            final Alarm alarm = IM_Service_TroubleTicket
                    .extractIdAndSourceIdFromRelatedAlarm(relatedAlarm);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("handleRelatedAlarms(): Handling alarm %s",
                        alarm.getIdentifier()));
            } // end if
            PD_Service_Action.handleAlarm(problem.getScenario(),
                    alarm, problem, tt.getIdentifier(), userId);
        } // end for

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("handleRelatedAlarms(): Exit [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
        }
    }// end method

    /**
     * Sends commands to the scenario directly in order to update the related Alarm status
     * 
     * @param tt
     * @param relatedAlarms
     * @param problem
     */
    private static void releaseRelatedAlarms(TroubleTicket tt, Collection<String> relatedAlarms,
            ProblemInterface problem) {

        final String userId = getUserId(tt);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("releaseRelatedAlarms(): Enter [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
            LOG.trace(String.format("releaseRelatedAlarms(): Preparing to release %d alarms",
                    relatedAlarms.size()));
        }
        for (String relatedAlarm : relatedAlarms) {
            final Alarm alarm = IM_Service_TroubleTicket
                    .extractIdAndSourceIdFromRelatedAlarm(relatedAlarm);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("releaseRelatedAlarms(): Releasing alarm %s",
                        alarm.getIdentifier()));
            } // end if
            PD_Service_Action.releaseAlarm(problem.getScenario(),
                    alarm, problem, tt.getIdentifier(), userId);
        } // end for

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("releaseRelatedAlarms(): Exit [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
        }
    }// end method

    /**
     * Sends commands to the scenario directly in order to update the related Alarm status
     * 
     * @param tt
     * @param relatedAlarms
     * @param problem
     */
    private static void closeRelatedAlarms(TroubleTicket tt, Collection<String> relatedAlarms,
            ProblemInterface problem) {

        // The user is resolved from the ticket's current status, which is one of the finished
        // states on every call path shown.
        final String userId = getUserId(tt);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("closeRelatedAlarms(): Enter [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
        }
        for (String relatedAlarm : relatedAlarms) {
            final Alarm alarm = IM_Service_TroubleTicket
                    .extractIdAndSourceIdFromRelatedAlarm(relatedAlarm);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("closeRelatedAlarms(): Closing alarm %s",
                        alarm.getIdentifier()));
            } // end if
            PD_Service_Action.closeAlarm(problem.getScenario(),
                    alarm, problem, tt.getIdentifier(), userId);
        } // end for

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("closeRelatedAlarms(): Exit [tt=%s, alarms=%s]",
                    tt.getIdentifier(), relatedAlarms));
        }
    }// end method

}

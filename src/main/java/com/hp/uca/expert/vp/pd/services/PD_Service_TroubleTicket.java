/*
 * Decides when a problem group may get a trouble ticket and spreads an existing ticket between the
 * problem alarm and its sub-alarms. The creation check combines three conditions: a delay after
 * the creation request, a minimum severity, and a maximum age of the problem alarm. The
 * propagation methods gather eligible alarms into a list and pass it to PD_Service_Action in a
 * single associate or dissociate call. Several paths first tag alarms as attaching through
 * IM_Service_TroubleTicket, which the eligibility tests then exclude. Delays, severities and
 * policy strings come from the ProblemInterface for the group's trigger event, and SearchableEnum
 * turns policy strings into TroubleTicketPropagationPolicy values.
 */
package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.common.services.IM_Service_TroubleTicket;
import com.hp.uca.expert.vp.common.util.AlarmChecker;
import com.hp.uca.expert.vp.common.util.SearchableEnum;
import com.hp.uca.expert.vp.common.util.TagChecker;
import com.hp.uca.expert.vp.im.config.TroubleTicketPropagationPolicy;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.expert.x733alarm.ProblemState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PD_Service_TroubleTicket {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_TroubleTicket.class);

    /**
     * The private constructor blocks instantiation, so every member is used statically.
     */
    private PD_Service_TroubleTicket() {
    }

    /**
     * Returns true if the given group is in a state that authorizes the TT
     * creation.
     *
     * @param group group to be checked
     * @return boolean true if the given group is in a state that authorizes the
     * TT creation.
     */
    public static boolean isItTimeForTroubleTicketCreation(Group group, ProblemInterface p) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isItTimeForTroubleTicketCreation()", group.toString());
        }

        // The problem alarm and the request time must both exist; if either is null the result is
        // false and the ProblemInterface is never consulted.
        Alarm problemAlarm = group.getProblemAlarm();
        Long requestTime = group.getTroubleTicketCreationRequestTime();
        boolean ret = problemAlarm != null && requestTime != null;
        if (!ret) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No PA or No requestTime " + requestTime + " => No TT");
            }
        } else {
            // The raised time becomes epoch milliseconds so it can be compared with
            // System.currentTimeMillis in the helpers.
            long problemAlarmRaisedTime = problemAlarm.getAlarmRaisedTime().toGregorianCalendar()
                .getTimeInMillis();
            // The checks short-circuit in this order: delay, then severity, then max delay. For
            // example, with a request at 10000, a delay of 60000, and a max delay of 300000 on an
            // alarm raised at 0, the result is true only between 70000 and 300000.
            ret = isProblemAlarmDelayOver(group, problemAlarmRaisedTime, requestTime, p)
                && isProblemAlarmMinimumSeverity(problemAlarm.getPerceivedSeverity(), group, p)
                && !isProblemAlarmMaxDelayExpired(group, problemAlarmRaisedTime, p);
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isItTimeForTroubleTicketCreation()", String.valueOf(ret));
        }
        return ret;
    }

    /**
     *
     * @param group group to be checked
     * @return true if the problem Alarm Perceived Severity is over expected min
     * severity for TT creation
     */
    private static boolean isProblemAlarmMinimumSeverity(PerceivedSeverity paSeverity, Group group, ProblemInterface p) {
        // The tag can be absent or unparseable, in which case extractSeverity may give null.
        String tagValue = p
            .getProblemAlarmTroubleTicketMinSeverity(group.getTriggerEvent());
        PerceivedSeverity minSeverity = TagChecker.extractSeverity(tagValue);
        // If either severity is null there is no restriction and the check passes. Otherwise the
        // alarm must rank at or above the minimum in PerceivedSeverity's natural ordering.
        boolean ret = (minSeverity != null && paSeverity != null) ? (paSeverity
            .compareTo(minSeverity) >= 0)
            : true;
        if (LOG.isDebugEnabled()) {
            LOG.debug("PA Severity " + paSeverity + " >= " + minSeverity + " ==> " + ret);
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isProblemAlarmMinimumSeverity()", String.valueOf(ret));
        }
        return ret;
    }

    /**
     * Compute the Problem Alarm delay as a criteria for Trouble Ticket creation
     *
     * @param trigger the trigger event of the group
     * @return the computed Problem Alarm Trouble Ticket creation delay
     */
    public static Long computeDelayFromPAForTT(Event trigger, ProblemInterface p) {
        Long delay = p.getProblemAlarmTroubleTicketDelay(trigger);
        // With no configured delay the default is 60000, in the same milliseconds as
        // System.currentTimeMillis, so one minute.
        if (delay == null) {
            delay = 60000L;
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "computeDelayFromPAForTT()", String.valueOf(delay));
        }
        return delay;
    }

    /**
     *
     * @param group group to be checked
     * @return true if the expected delay for TT creation has elapsed since the
     * TT creation request
     */
    private static boolean isProblemAlarmDelayOver(Group group, long alarmRaisedTime,
        Long requestTime, ProblemInterface p) {
        // A group-specific delay takes precedence. The fallback never returns null, so the
        // addition below cannot unbox a null.
        Long customDelay = p.computeDelayForTroubleTicketCreation(group.getTriggerEvent(), group);
        if (customDelay == null) {
            customDelay = computeDelayFromPAForTT(group.getTriggerEvent(), p);
        }
        // The delay counts from the creation request time, not from the raised time, which is only
        // printed. For example, a request at 10000 with a delay of 60000 passes from 70000 onward.
        boolean ret = System.currentTimeMillis() >= requestTime + customDelay;
        if (LOG.isDebugEnabled()) {
            LOG.debug("PA Delay: Current " + System.currentTimeMillis() + " >= " + alarmRaisedTime
                + " + " + customDelay + " ==> " + ret);
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isProblemAlarmDelayOver()", String.valueOf(ret));
        }
        return ret;
    }

    /**
     *
     * @param group group to be checked
     * @return true if the problem Alarm age is over max delay after which TT
     * creation is not anymore possible.
     */
    private static boolean isProblemAlarmMaxDelayExpired(Group group, long alarmRaisedTime,
        ProblemInterface p) {
        Long delay = p.getProblemAlarmTroubleTicketMaxDelay(group.getTriggerEvent());
        // A null, zero or negative max delay means no expiry, so the result stays false and
        // creation is not blocked.
        boolean ret = delay != null && delay > 0;
        if (ret) {
            // The max delay counts from when the problem alarm was raised. For example, raised at
            // 5000 with a max delay of 3600000, creation is refused from 3605000 onward.
            ret = System.currentTimeMillis() >= alarmRaisedTime + delay;
            if (LOG.isDebugEnabled()) {
                LOG.debug("PAMaxDelay: Current " + System.currentTimeMillis() + " >= "
                    + alarmRaisedTime + " + " + delay + " ==> " + ret);
            }
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isProblemAlarmMaxDelayExpired()", String.valueOf(ret));
        }
        return ret;
    }

    /**
     * Sets a tag indicating that a trouble ticket creation is being done on
     * this alarm
     *
     * @param alarm the alarm to be tagged
     */
    @Deprecated
    public static void attachingTroubleTicket(Alarm alarm) {
        // Delegates unchanged to the shared trouble ticket service.
        IM_Service_TroubleTicket.attachingTroubleTicket(alarm);
    }

    /**
     * Remove the Trouble Ticket creation attempt tag
     *
     * @param alarm alarm on which the tag is to be removed
     */
    @Deprecated
    public static void troubleTicketIsAttached(Alarm alarm) {
        IM_Service_TroubleTicket.troubleTicketIsAttached(alarm);
    }

    /**
     *
     * @param alarm
     * @return true if the alarm is already in an association state
     */
    @Deprecated
    public static boolean isAttachingTroubleTicket(Alarm alarm) {
        return IM_Service_TroubleTicket.isAttachingTroubleTicket(alarm);
    }

    /**
     * Like the deprecated methods above, this only forwards to IM_Service_TroubleTicket.
     */
    @Deprecated
    public static String extractFirstTTIdentifierFromProblemInformation(String problemInformation) {
        return IM_Service_TroubleTicket
            .extractFirstTTIdentifierFromProblemInformation(problemInformation);
    }
    
    /**
     * The problem alarm is eligible only if it exists, is not HANDLED and is not already tagged as
     * attaching. The "propagate from this alarm" policy then decides.
     */
    public static boolean isPropagateTroubleTicketToProblemAlarm(Group group, ProblemInterface pb) {
		Alarm pbAlarm = group.getProblemAlarm();
		boolean ret = pbAlarm != null && pbAlarm.getProblemState() != ProblemState.HANDLED
				&& !IM_Service_TroubleTicket.isAttachingTroubleTicket(pbAlarm);
		if (ret) {
			String tagValue = pb.getTroubleTicketPropagateFromThisAlarm(group.getTriggerEvent());
			TroubleTicketPropagationPolicy ttPropagationPolicy = SearchableEnum
					.search(TroubleTicketPropagationPolicy.class, tagValue);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Checking ttPropagationPolicy = " + ttPropagationPolicy);
			}
			// An unset or unrecognised policy resolves to null, and then the earlier true result
			// is kept, so propagation to the problem alarm is allowed.
			if (ttPropagationPolicy != null) {
				switch (ttPropagationPolicy) {
				case TO_MASTER_ALARM:
				case TO_ALL_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
					ret = true;
					break;
				case TO_ALL_TICKETABLE_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
					ret = pb.isSubAlarmTicketable(pbAlarm);
					break;
				// Policies that name only sub-alarms, such as TO_ALL_SUB_ALARMS, exclude the
				// problem alarm.
				default:
					ret = false;
				}
			}
		}
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "isPropagateTroubleTicketToProblemAlarm()", String.valueOf(ret));
		}
		return ret;
	}
    
    public static boolean isPropagateTroubleTicketToSubAlarm(Group group, ProblemInterface pb, Alarm alarm) {
		// This expects the group to have a problem alarm, since it is dereferenced directly. The
		// ticket moves down only when that alarm is HANDLED, the group has a ticket identifier,
		// and the sub-alarm is NOT_HANDLED and not already attaching.
		boolean ret = group.getProblemAlarm().getProblemState() == ProblemState.HANDLED
				&& !IM_Service_TroubleTicket.isAttachingTroubleTicket(alarm)
				&& group.getTroubleTicketIdentifier() != null
				&& alarm.getProblemState() == ProblemState.NOT_HANDLED;
		if (ret) {
			ret = checkTTPropagationPolicyOnSubAlarm(group, pb, alarm);
		}
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "isPropagateTroubleTicketToSubAlarm()", String.valueOf(ret));
		}
		return ret;
	}
    
    public static boolean  checkTTPropagationPolicyOnSubAlarm(Group group, ProblemInterface pb, Alarm alarm) {
		boolean ret = false;
		// This reads the "propagate from problem alarm" policy, not the "from this alarm" policy
		// that isPropagateTroubleTicketToProblemAlarm uses.
		String tagValue = pb.getTroubleTicketPropagateFromProblemAlarm(group.getTriggerEvent());
		TroubleTicketPropagationPolicy ttPropagationPolicy = SearchableEnum
				.search(TroubleTicketPropagationPolicy.class, tagValue);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking ttPropagationPolicy = " + ttPropagationPolicy + " on " + alarm.getIdentifier());
		}
		// Unlike the problem-alarm check, a null policy here leaves the result false, and
		// TO_MASTER_ALARM falls to the default, which also gives false.
		if (ttPropagationPolicy != null) {
			switch (ttPropagationPolicy) {
			case TO_ALL_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
			case TO_ALL_SUB_ALARMS:
				ret = true;
				break;
			case TO_ALL_TICKETABLE_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
			case TO_ALL_TICKETABLE_SUB_ALARMS:
				ret = pb.isSubAlarmTicketable(alarm);
				break;
			case TO_ALL_NON_CLEARED_SUB_ALARMS:
				ret = alarm.getNetworkState() == NetworkState.NOT_CLEARED;
				break;
			default:
				//HERE WE DO NOTHING;
				break;
			}
		}
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "checkTTPropagationPolicyOnSubAlarm()", String.valueOf(ret));
		}
		return ret;
	}

    public static void propagateTTFromPAToEligibleSA(final Group group, final ProblemInterface pb) {
        final List<Alarm> alarmsToAssociate = new ArrayList<Alarm>();
        // AlarmChecker.forAlarms feeds each alarm that passes the predicate to the consumer.
        AlarmChecker.forAlarms(group,
            new Predicate<Alarm>() {
            @Override
            public boolean test(Alarm alarm) {
                return isPropagateTroubleTicketToSubAlarm(group, pb, alarm);
            }
        },
            new Consumer<Alarm>() {
            @Override
            public void accept(Alarm alarm) {
                // Tagging each alarm as attaching makes isPropagateTroubleTicketToSubAlarm reject
                // it on a later pass, so a sub-alarm is not associated twice while the association
                // is pending.
                IM_Service_TroubleTicket.attachingTroubleTicket(alarm);
                alarmsToAssociate.add(alarm);
            }
        }
        );
        // All collected alarms go in one associate call with the group's ticket identifier;
        // nothing is sent when the list is empty.
        if (!alarmsToAssociate.isEmpty()) {
            PD_Service_Action.associateTroubleTicket(pb.getScenario(), group, pb, alarmsToAssociate, group.getTroubleTicketIdentifier());
        }

    }
    
    public static void dissociateTTFromSubAlarms(Group group, ProblemInterface p) {
        List<Alarm> alarmsToDissociate = new ArrayList<Alarm>();
        group.getProblemAlarm().getProblemInformation();
        // The lock is held on the alarms map while the alarm list is read, matching the other
        // iterations in this class.
        synchronized (group.getAlarmsMap()) {
            for (Alarm alarm : group.getAlarmList()) {
                if (alarm.getProblemState() == ProblemState.HANDLED )
                    alarmsToDissociate.add(alarm);
            }
        }
        if (!alarmsToDissociate.isEmpty()) {
            // Every HANDLED alarm found is dissociated from the group's ticket identifier in one
            // call.
            PD_Service_Action.dissociateTroubleTicket(p.getScenario(), group, p, alarmsToDissociate, group.getTroubleTicketIdentifier());
        }

    }

    /**
     * Propagate the TT information linked to the given alarm to the problem
     * alarm and to the eligible other sub alarms
     *
     * @param alarm alarm carrying the TT information
     * @param group related group
     */
    public static void propagateTicketFromThisAlarm(Alarm alarm, Group group, ProblemInterface pb) {
		List<Alarm> alarmsToAssociate = new ArrayList<Alarm>();
		Alarm pbAlarm = group.getProblemAlarm();
		// The problem alarm is checked first, through the same "from this alarm" policy, and is
		// tagged as attaching when it is added.
		if (pbAlarm != null && !alarmsToAssociate.contains(pbAlarm)
				&& isPropagateTroubleTicketToProblemAlarm(group, pb)) {
			alarmsToAssociate.add(pbAlarm);
			IM_Service_TroubleTicket.attachingTroubleTicket(pbAlarm);
		}
		String tagValue = pb.getTroubleTicketPropagateFromThisAlarm(group.getTriggerEvent());
		TroubleTicketPropagationPolicy ttPropagationPolicy = SearchableEnum
				.search(TroubleTicketPropagationPolicy.class, tagValue);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking ttPropagationPolicy on other subalarms = " + ttPropagationPolicy);
		}
		if (ttPropagationPolicy != null) {
			// The list is copied so the carrier alarm can be removed without changing the group's
			// own list. This keeps the alarm that already holds the ticket out of the association.
			Collection<Alarm> alarms = new ArrayList<Alarm>();
			alarms.addAll(group.getAlarmList());
			alarms.remove(alarm);
			for (Alarm sa : alarms) {
				// Only NOT_HANDLED sub-alarms are candidates; any alarm already linked to a ticket
				// is skipped.
				if (sa.getProblemState() == ProblemState.NOT_HANDLED) {
					// TO_MASTER_ALARM reaches the default here, so under that policy only the
					// problem alarm can be associated.
					switch (ttPropagationPolicy) {
					case TO_ALL_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
					case TO_ALL_SUB_ALARMS:
						alarmsToAssociate.add(sa);
						break;
					case TO_ALL_TICKETABLE_SUB_ALARMS_INCLUDING_PROBLEM_ALARM:
					case TO_ALL_TICKETABLE_SUB_ALARMS:
						if (pb.isSubAlarmTicketable(sa)) {
							alarmsToAssociate.add(sa);
						}
						break;
					case TO_ALL_NON_CLEARED_SUB_ALARMS:
						if (sa.getNetworkState() == NetworkState.NOT_CLEARED) {
							alarmsToAssociate.add(sa);
						}
						break;
					default:
						//HERE WE DO NOTHING
					}
				}
			}
		}
		if (!alarmsToAssociate.isEmpty()) {
			PD_Service_Action.associateTroubleTicket(
					pb.getScenario(), group, pb, alarmsToAssociate,
					IM_Service_TroubleTicket.extractFirstTTIdentifierFromProblemInformation(alarm.getProblemInformation()));
		}
	}

    /**
     * Propagate the TT information to the problem alarm.
     *
     * @param group related group
     */
    public static void propagateTTFromSAToPA(Group group, ProblemInterface pb) {
        Alarm handledSA = null;
        synchronized (group.getAlarmsMap()) {
            // The loop keeps the last HANDLED alarm in list order, so with several handled
            // sub-alarms the ticket is taken from the final one.
            for (Alarm a : group.getAlarmList()) {
                if (a.getProblemState() == ProblemState.HANDLED) {
                    handledSA = a;
                }
            }
        }

        // Both a handled sub-alarm and an eligible problem alarm are required;
        // isPropagateTroubleTicketToProblemAlarm also covers a missing or already HANDLED problem
        // alarm.
        if (handledSA != null && isPropagateTroubleTicketToProblemAlarm(group, pb)) {
            List<Alarm> alarmsToAssociate = new ArrayList<Alarm>();
            alarmsToAssociate.add(group.getProblemAlarm());
            // The problem alarm is tagged before the association request, so a repeated call is
            // rejected by the attaching check until the tag is cleared.
            IM_Service_TroubleTicket.attachingTroubleTicket(group.getProblemAlarm());
            PD_Service_Action.associateTroubleTicket(
                pb.getScenario(), group, pb, alarmsToAssociate,
                IM_Service_TroubleTicket.extractFirstTTIdentifierFromProblemInformation(handledSA.getProblemInformation()));
        }
    }
}

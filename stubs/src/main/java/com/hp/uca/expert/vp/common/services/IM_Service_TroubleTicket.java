package com.hp.uca.expert.vp.common.services;

import com.hp.uca.expert.alarm.Alarm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the shared library's trouble-ticket service.
 */
public final class IM_Service_TroubleTicket {

    private static final String ATTACHING_TROUBLE_TICKET = "AttachingTroubleTicket";
    private static final String SEPARATOR = "%";

    private IM_Service_TroubleTicket() {
    }

    /** Marks the alarm as being attached to a trouble ticket. */
    public static void attachingTroubleTicket(Alarm alarm) {
        alarm.getVar().put(ATTACHING_TROUBLE_TICKET, Boolean.TRUE);
    }

    /** Removes the mark set by {@link #attachingTroubleTicket(Alarm)}. */
    public static void troubleTicketIsAttached(Alarm alarm) {
        alarm.getVar().remove(ATTACHING_TROUBLE_TICKET);
    }

    /** @return true while the alarm is being attached to a trouble ticket */
    public static boolean isAttachingTroubleTicket(Alarm alarm) {
        return Boolean.TRUE.equals(alarm.getVar().get(ATTACHING_TROUBLE_TICKET));
    }

    /** @return the first token of the text split on commas, semicolons and blanks, null when none */
    public static String extractFirstTTIdentifierFromProblemInformation(String problemInformation) {
        if (problemInformation == null) {
            return null;
        }
        for (String token : problemInformation.split("[,;\\s]+")) {
            if (!token.isEmpty()) {
                return token;
            }
        }
        return null;
    }

    /** @return "id%sourceId" for each alarm, in order */
    public static Collection<String> computeRelatedAlarms(List<Alarm> alarms) {
        final List<String> related = new ArrayList<String>();
        for (Alarm alarm : alarms) {
            related.add(alarm.getIdentifier() + SEPARATOR + alarm.getSourceIdentifier());
        }
        return related;
    }

    /** @return a new alarm carrying the identifier and source identifier of "id%sourceId" */
    public static Alarm extractIdAndSourceIdFromRelatedAlarm(String relatedAlarm) {
        final Alarm alarm = new Alarm();
        final int at = relatedAlarm.indexOf(SEPARATOR);
        if (at < 0) {
            alarm.setIdentifier(relatedAlarm);
        } else {
            alarm.setIdentifier(relatedAlarm.substring(0, at));
            alarm.setSourceIdentifier(relatedAlarm.substring(at + SEPARATOR.length()));
        }
        return alarm;
    }
}

package com.hp.uca.expert.troubleticket;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's trouble ticket. It holds the ticket's status, the alarms it relates to
 * and the users who acted on it at each step.
 */
public class TroubleTicket {

    private final String identifier;
    private final TroubleTicketStatus status;
    private final List<String> relatedAlarms = new ArrayList<>();
    private boolean aboutToBeRetracted;
    private String userId;
    private String acknowledgedUserId;
    private String canceledUserId;
    private String resolvedUserId;
    private String closedUserId;

    public TroubleTicket(String identifier, TroubleTicketStatus status) {
        this.identifier = identifier;
        this.status = status;
    }

    public String getIdentifier() { return identifier; }

    public TroubleTicketStatus getStatus() { return status; }

    /** Returns the related alarms, each written "id%sourceId" (mutable). */
    public List<String> getRelatedAlarms() { return relatedAlarms; }

    public boolean isAboutToBeRetracted() { return aboutToBeRetracted; }
    public void setAboutToBeRetracted(boolean value) { aboutToBeRetracted = value; }

    public String getUserId() { return userId; }
    public void setUserId(String value) { userId = value; }

    public String getAcknowledgedUserId() { return acknowledgedUserId; }
    public void setAcknowledgedUserId(String value) { acknowledgedUserId = value; }

    public String getCanceledUserId() { return canceledUserId; }
    public void setCanceledUserId(String value) { canceledUserId = value; }

    public String getResolvedUserId() { return resolvedUserId; }
    public void setResolvedUserId(String value) { resolvedUserId = value; }

    public String getClosedUserId() { return closedUserId; }
    public void setClosedUserId(String value) { closedUserId = value; }

    /** Returns the ticket's fields on one line, for logs. */
    public String toFormattedString() {
        return String.format("TroubleTicket[%s status=%s user=%s acknowledged=%s canceled=%s"
                + " resolved=%s closed=%s related=%s]", identifier, status, userId,
                acknowledgedUserId, canceledUserId, resolvedUserId, closedUserId, relatedAlarms);
    }
}

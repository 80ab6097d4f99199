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

    /** Creates the ticket with its identifier and status. */
    public TroubleTicket(String identifier, TroubleTicketStatus status) {
        this.identifier = identifier;
        this.status = status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public TroubleTicketStatus getStatus() {
        return status;
    }

    /** Returns the related alarms, each written "id%sourceId" (mutable). */
    public List<String> getRelatedAlarms() {
        return relatedAlarms;
    }

    public boolean isAboutToBeRetracted() {
        return aboutToBeRetracted;
    }

    public void setAboutToBeRetracted(boolean aboutToBeRetracted) {
        this.aboutToBeRetracted = aboutToBeRetracted;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAcknowledgedUserId() {
        return acknowledgedUserId;
    }

    public void setAcknowledgedUserId(String userId) {
        this.acknowledgedUserId = userId;
    }

    public String getCanceledUserId() {
        return canceledUserId;
    }

    public void setCanceledUserId(String userId) {
        this.canceledUserId = userId;
    }

    public String getResolvedUserId() {
        return resolvedUserId;
    }

    public void setResolvedUserId(String userId) {
        this.resolvedUserId = userId;
    }

    public String getClosedUserId() {
        return closedUserId;
    }

    public void setClosedUserId(String userId) {
        this.closedUserId = userId;
    }

    /** Returns the ticket's fields on one line, for logs. */
    public String toFormattedString() {
        return String.format("TroubleTicket[%s status=%s user=%s acknowledged=%s canceled=%s"
                + " resolved=%s closed=%s related=%s]", identifier, status, userId,
                acknowledgedUserId, canceledUserId, resolvedUserId, closedUserId, relatedAlarms);
    }
}

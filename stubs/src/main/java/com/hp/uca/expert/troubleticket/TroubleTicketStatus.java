package com.hp.uca.expert.troubleticket;

/**
 * Stand-in for the engine's trouble ticket status. The lifecycle steps of a ticket.
 */
public enum TroubleTicketStatus {
    New, Acknowledged, Canceled, Resolved, Closed
}

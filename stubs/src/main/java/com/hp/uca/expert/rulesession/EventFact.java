package com.hp.uca.expert.rulesession;

import com.hp.uca.expert.event.Event;

/**
 * Stand-in for the engine's event fact. It wraps an event found in the working memory.
 */
public class EventFact {

    private final Event event;

    public EventFact(Event event) { this.event = event; }

    public Event getEvent() { return event; }
}

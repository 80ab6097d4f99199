package com.hp.uca.expert.group;

/**
 * Stand-in for the engine's event role in a group. UnknownEvent is also the answer of a match
 * cache with nothing stored.
 */
public enum EventQualifier {
    TriggerEvent, SubEvent, CandidateEvent, InheritedEvent, NoEvent, UnknownEvent
}

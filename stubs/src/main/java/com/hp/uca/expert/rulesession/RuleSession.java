package com.hp.uca.expert.rulesession;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Groups;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's rule session. It is the working memory: a store of facts (alarms,
 * events, groups, actions, tickets) kept in insertion order; retracting a group also drops it
 * from the group registry, and retracting an alarm or event from the members declared there.
 */
public class RuleSession {

    private final Groups groups;
    private final List<Object> facts = new ArrayList<>();

    /** Creates an empty working memory tied to the scenario's group registry. */
    public RuleSession(Groups groups) {
        this.groups = groups;
    }

    /** Adds the fact unless it is already there. */
    public void insert(Object fact) {
        if (!facts.contains(fact)) {
            facts.add(fact);
        }
    }

    /** Notes a change of the fact; inserts it when absent. */
    public void update(Object fact) {
        insert(fact);
    }

    /** Removes the fact; a group is also removed from the group registry. */
    public void retract(Object fact) {
        facts.remove(fact);
        if (fact instanceof Group) {
            groups.removeGroup((Group) fact);
        } else if (fact instanceof Event) {
            groups.removeDeclared((Event) fact);
        }
    }

    /** Returns the alarm fact with that identifier, or null. */
    public AlarmFact findAlarmInMap(String identifier) {
        for (Object fact : facts) {
            if (fact instanceof Alarm && ((Alarm) fact).getIdentifier().equals(identifier)) {
                return new AlarmFact((Alarm) fact);
            }
        }
        return null;
    }

    /** Returns the non-alarm event fact with that identifier, or null. */
    public EventFact findEventInMap(String identifier) {
        for (Object fact : facts) {
            if (fact instanceof Event && !(fact instanceof Alarm)
                    && ((Event) fact).getIdentifier().equals(identifier)) {
                return new EventFact((Event) fact);
            }
        }
        return null;
    }

    /** Returns a copy of the facts in insertion order. */
    public List<Object> getFacts() {
        return new ArrayList<>(facts);
    }
}

package com.hp.uca.expert.group;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.problem.BasicProblem;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine's group. It gathers, for one problem, a trigger, its alarms and events
 * (own and inherited, keyed by identifier), the problem alarm, and the state of the problem alarm
 * and trouble ticket being built for it.
 */
public class Group {

    private final BasicProblem problemContext;
    private final String name;
    private final String problemEntity;
    private final List<String> fullProblemKeys;
    private final long refTimeMillisecond;
    private final Map<String, Alarm> alarms = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<String, Alarm> inheritedAlarms = new LinkedHashMap<>();
    private final Map<String, Event> inheritedEvents = new LinkedHashMap<>();
    private final Map<String, Object> var = new HashMap<>();
    private Event trigger;
    private Alarm problemAlarm;
    private Long priority;
    private boolean tickFlagAware;
    private boolean masterClearanceOnGoing;
    private boolean masterCreationPending;
    private Long conversionRequestTime;
    private Long conversionDelay;
    private Long ttCreationRequestTime;
    private boolean ttCreationPending;
    private String troubleTicketIdentifier;

    /** Creates a group; its reference time is the trigger's time. The trigger is not added. */
    public Group(Event trigger, BasicProblem problemContext, String name, String problemEntity,
            List<String> fullProblemKeys) {
        this.trigger = trigger;
        this.problemContext = problemContext;
        this.name = name;
        this.problemEntity = problemEntity;
        this.fullProblemKeys = fullProblemKeys == null ? new ArrayList<>()
                : new ArrayList<>(fullProblemKeys);
        this.refTimeMillisecond = trigger.getTimeInMilliseconds();
    }

    public String getName() { return name; }

    public BasicProblem getProblemContext() { return problemContext; }

    public String getProblemEntity() { return problemEntity; }

    public List<String> getFullProblemKeys() { return fullProblemKeys; }

    public Long getPriority() { return priority; }
    public void setPriority(Long priority) { this.priority = priority; }

    public void setTickFlagAware(boolean tickFlagAware) { this.tickFlagAware = tickFlagAware; }

    public Event getTriggerEvent() { return trigger; }
    public void setTrigger(Event trigger) { this.trigger = trigger; }

    /** Leaves the group without trigger. */
    public void removeTrigger() { trigger = null; }

    public Alarm getProblemAlarm() { return problemAlarm; }
    public void setProblemAlarm(Alarm problemAlarm) { this.problemAlarm = problemAlarm; }

    /** Returns the trigger's time when the group was created. */
    public long getRefTimeMillisecond() { return refTimeMillisecond; }

    /** Tells whether the group has neither alarms nor events. */
    public boolean isEmpty() { return alarms.isEmpty() && events.isEmpty(); }

    public void addAlarm(Alarm alarm) { alarms.put(alarm.getIdentifier(), alarm); }
    public void addEvent(Event event) { events.put(event.getIdentifier(), event); }
    public void addInheritedAlarm(Alarm a) { inheritedAlarms.put(a.getIdentifier(), a); }
    public void addInheritedEvent(Event e) { inheritedEvents.put(e.getIdentifier(), e); }

    /** Lists are new copies; maps are the live maps, keyed by identifier. */
    public List<Alarm> getAlarmList() { return new ArrayList<>(alarms.values()); }
    public Map<String, Alarm> getAlarmsMap() { return alarms; }
    public List<Event> getEventList() { return new ArrayList<>(events.values()); }
    public Map<String, Event> getEventsMap() { return events; }
    public List<Alarm> getInheritedAlarmList() { return new ArrayList<>(inheritedAlarms.values()); }
    public Map<String, Alarm> getInheritedAlarmsMap() { return inheritedAlarms; }
    public Map<String, Event> getInheritedEventsMap() { return inheritedEvents; }

    /** Returns the highest severity among the group's alarms, or null when it has none. */
    public PerceivedSeverity computeHighestSeverity() {
        PerceivedSeverity highest = null;
        for (Alarm alarm : alarms.values()) {
            PerceivedSeverity severity = alarm.getPerceivedSeverity();
            if (severity != null && (highest == null || severity.compareTo(highest) > 0)) {
                highest = severity;
            }
        }
        return highest;
    }

    /** Returns the group's local variables (mutable). */
    public Map<String, Object> getVar() { return var; }

    public boolean isMasterClearanceOnGoing() { return masterClearanceOnGoing; }
    public void setMasterClearanceOnGoing(boolean onGoing) { masterClearanceOnGoing = onGoing; }

    public boolean isMasterCreationPending() { return masterCreationPending; }
    public void setMasterCreationPending(boolean pending) { masterCreationPending = pending; }

    public Long getInternalProblemAlarmConversionRequestTime() { return conversionRequestTime; }
    public void setInternalProblemAlarmConversionRequestTime(Long time) {
        conversionRequestTime = time;
    }

    public Long getInternalProblemAlarmConversionDelay() { return conversionDelay; }
    public void setInternalProblemAlarmConversionDelay(Long delay) { conversionDelay = delay; }

    /** Records a conversion request made now, to run after the given delay. */
    public void initInternalProblemAlarmConversionTimeAndDelay(Long delay) {
        conversionRequestTime = System.currentTimeMillis();
        conversionDelay = delay;
    }

    public Long getTroubleTicketCreationRequestTime() { return ttCreationRequestTime; }
    public void setTroubleTicketCreationRequestTime(Long time) { ttCreationRequestTime = time; }

    public boolean isTroubleTicketCreationPending() { return ttCreationPending; }
    public void setTroubleTicketCreationPending(boolean pending) { ttCreationPending = pending; }

    public String getTroubleTicketIdentifier() { return troubleTicketIdentifier; }
    public void setTroubleTicketIdentifier(String value) { troubleTicketIdentifier = value; }

    @Override
    public String toString() {
        return name;
    }
}

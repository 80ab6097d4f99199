package com.hp.uca.expert.group;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.problem.BasicProblem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine's group registry of a scenario. It indexes the groups by name and by
 * full problem key, records which alarms and events belong to which group and in what role, and
 * caches problem and group matching answers. Members are keyed by identifier within each group,
 * so a copy with the same identifier is the same member. The group's trigger holds its trigger and
 * sub marks together and reads as trigger; any other role replaces the member's marks.
 */
public class Groups {

    /** Roles that make an alarm a possible trigger. */
    public final Set<Qualifier> triggerQualifiers = Collections.unmodifiableSet(
            EnumSet.of(Qualifier.Trigger, Qualifier.SubAlarm, Qualifier.Candidate));
    /** Roles of a sub-alarm. */
    public final Set<Qualifier> subAlarmQualifiers = Collections.unmodifiableSet(
            EnumSet.of(Qualifier.SubAlarm, Qualifier.Candidate));
    /** Role of a candidate. */
    public final Set<Qualifier> candidateQualifiers = Collections.unmodifiableSet(
            EnumSet.of(Qualifier.Candidate));
    /** Role of a problem alarm. */
    public final Set<Qualifier> problemAlarmQualifiers = Collections.unmodifiableSet(
            EnumSet.of(Qualifier.ProblemAlarm));

    private final Map<String, Set<Group>> byName = new LinkedHashMap<>();
    private final Map<String, Set<Group>> byFullProblemKey = new LinkedHashMap<>();
    private final Map<Group, Map<String, Alarm>> alarmsOfGroup = new LinkedHashMap<>();
    private final Map<Group, Map<String, Event>> eventsOfGroup = new LinkedHashMap<>();
    private final Map<String, Set<Event>> groupNameToEvents = new HashMap<>();
    private final Map<Group, Map<String, Set<Qualifier>>> alarmRoles = new LinkedHashMap<>();
    private final Map<Group, Map<String, Set<EventQualifier>>> eventRoles = new LinkedHashMap<>();
    private final Map<Group, Map<String, Boolean>> groupMatching = new HashMap<>();
    private final Map<String, Boolean> problemMatching = new HashMap<>();
    private final Map<String, Map<String, Event>> declared = new HashMap<>();

    /** Returns a new, empty, ordered set of groups. */
    public Set<Group> newGroupSet() {
        return new LinkedHashSet<>();
    }

    /** Returns every registered group. */
    public Collection<Group> getAllGroups() {
        Set<Group> all = newGroupSet();
        byName.values().forEach(all::addAll);
        return all;
    }

    /** Returns the groups of that name (empty when none). */
    public Set<Group> getGroup(String groupName) {
        return new LinkedHashSet<>(byName.getOrDefault(groupName, Set.of()));
    }

    /** Returns the groups registered under that full problem key (empty when none). */
    public Collection<Group> getGroupFromFullProblemKey(String fullProblemKey) {
        return new LinkedHashSet<>(byFullProblemKey.getOrDefault(fullProblemKey, Set.of()));
    }

    /** Returns the group whose problem alarm has the alarm's identifier, or null. */
    public Group getGroupOfAProblemAlarm(Alarm problemAlarm) {
        for (Group group : getAllGroups()) {
            Alarm pa = group.getProblemAlarm();
            if (pa != null && pa.getIdentifier().equals(problemAlarm.getIdentifier())) {
                return group;
            }
        }
        return null;
    }

    /** Returns the groups the alarm was added to with addAlarmInGroup. */
    public Set<Group> getGroupsOfAnAlarm(Alarm alarm) {
        return groupsHolding(alarmsOfGroup, alarm.getIdentifier());
    }

    /** Returns the groups the event was added to with addEventInGroup. */
    public Set<Group> getGroupsOfAnEvent(Event event) {
        return groupsHolding(eventsOfGroup, event.getIdentifier());
    }

    /** Returns the groups, except groupToIgnore, where the alarm's role is among qualifiers. */
    public Collection<Group> getGroupsWhereAlarmSetAs(Alarm alarm, Set<Qualifier> qualifiers,
            Group groupToIgnore) {
        Collection<Group> groups = new ArrayList<>();
        alarmRoles.forEach((group, roles) -> {
            Set<Qualifier> marks = roles.get(alarm.getIdentifier());
            if (group != groupToIgnore && marks != null && !Collections.disjoint(marks, qualifiers)) {
                groups.add(group);
            }
        });
        return groups;
    }

    /** Returns the events added with addEventInGroup to groups of that name (empty when none). */
    public Set<Event> getEventsOfGroupName(String groupName) {
        synchronized (groupNameToEvents) {
            return new LinkedHashSet<>(groupNameToEvents.getOrDefault(groupName, Set.of()));
        }
    }

    /** Returns the events per group name; the live map, also the lock its readers hold. */
    public Map<String, Set<Event>> getGroupNameToEventsMap() {
        return groupNameToEvents;
    }

    /** Registers the group by name and by full problem key, and indexes its trigger in it. */
    public void addGroupAndAttachTrigger(Group group) {
        byName.computeIfAbsent(group.getName(), k -> new LinkedHashSet<>()).add(group);
        for (String key : group.getFullProblemKeys()) {
            byFullProblemKey.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(group);
        }
        Event trigger = group.getTriggerEvent();
        if (trigger instanceof Alarm) {
            addAlarmInGroup((Alarm) trigger, group);
        } else if (trigger != null) {
            addEventInGroup(trigger, group);
        }
    }

    /** Drops the group from every index, role map and matching cache. */
    public void removeGroup(Group group) {
        removeFrom(byName, group.getName(), group);
        for (String key : group.getFullProblemKeys()) {
            removeFrom(byFullProblemKey, key, group);
        }
        alarmsOfGroup.remove(group);
        alarmRoles.remove(group);
        eventRoles.remove(group);
        groupMatching.remove(group);
        Map<String, Event> events = eventsOfGroup.remove(group);
        if (events != null) {
            events.keySet().forEach(id -> dropFromGroupName(group.getName(), id));
        }
    }

    /** Indexes the alarm as a member of the group; the group's own maps are not touched. */
    public void addAlarmInGroup(Alarm alarm, Group group) {
        of(alarmsOfGroup, group).put(alarm.getIdentifier(), alarm);
    }

    /** Indexes the event as a member of the group; the group's own maps are not touched. */
    public void addEventInGroup(Event event, Group group) {
        of(eventsOfGroup, group).put(event.getIdentifier(), event);
        synchronized (groupNameToEvents) {
            Set<Event> events =
                    groupNameToEvents.computeIfAbsent(group.getName(), k -> new LinkedHashSet<>());
            events.removeIf(e -> e.getIdentifier().equals(event.getIdentifier()));
            events.add(event);
        }
    }

    /** Drops the alarm's index entry and role, and removes it from the group's alarm maps. */
    public void removeAlarmFromGroup(Group group, Alarm alarm) {
        String id = alarm.getIdentifier();
        peek(alarmsOfGroup, group).remove(id);
        peek(alarmRoles, group).remove(id);
        group.getAlarmsMap().remove(id);
        group.getInheritedAlarmsMap().remove(id);
    }

    /** Drops the event's index entry and role, and removes it from the group's event maps. */
    public void removeEventFromGroup(Group group, Event event) {
        String id = event.getIdentifier();
        peek(eventsOfGroup, group).remove(id);
        peek(eventRoles, group).remove(id);
        group.getEventsMap().remove(id);
        group.getInheritedEventsMap().remove(id);
        dropFromGroupName(group.getName(), id);
    }

    /** Declares the alarm as waiting for a group with that full problem key. */
    public void declareAlarmForFullProblemKey(Alarm alarm, String fullProblemKey) {
        declareEventForFullProblemKey(alarm, fullProblemKey);
    }

    /** Declares the event as waiting for a group with that full problem key. */
    public void declareEventForFullProblemKey(Event event, String fullProblemKey) {
        declared.computeIfAbsent(fullProblemKey, k -> new LinkedHashMap<>())
                .put(event.getIdentifier(), event);
    }

    /** Drops the retracted alarm or event from the members declared for any full problem key. */
    public void removeDeclared(Event event) {
        declared.values().forEach(members -> members.remove(event.getIdentifier()));
    }

    /** Returns the alarms and events declared for that full problem key (empty when none). */
    public Collection<Event> getDeclaredForFullProblemKey(String fullProblemKey) {
        return new ArrayList<>(declared.getOrDefault(fullProblemKey, Map.of()).values());
    }

    /** Returns the alarm's role in the group, Qualifier.No when unset. */
    public Qualifier getSetAs(Group group, Alarm alarm) {
        return read(peek(alarmRoles, group).get(alarm.getIdentifier()), Qualifier.Trigger, Qualifier.No);
    }

    /** Returns the event's role in the group, EventQualifier.NoEvent when unset. */
    public EventQualifier getSetAs(Group group, Event event) {
        return read(peek(eventRoles, group).get(event.getIdentifier()), EventQualifier.TriggerEvent,
                EventQualifier.NoEvent);
    }

    public void setSetAs(Group group, Alarm alarm, Qualifier qualifier) {
        mark(of(alarmRoles, group), group, alarm, qualifier, Qualifier.Trigger, Qualifier.SubAlarm);
    }

    public void setSetAs(Group group, Event event, EventQualifier qualifier) {
        mark(of(eventRoles, group), group, event, qualifier, EventQualifier.TriggerEvent,
                EventQualifier.SubEvent);
    }

    /** Adds the trigger or sub mark of the group's trigger to the other one; else replaces. */
    private static <Q> void mark(Map<String, Set<Q>> roles, Group group, Event member, Q role,
            Q trigger, Q sub) {
        Set<Q> marks = roles.get(member.getIdentifier());
        Event groupTrigger = group.getTriggerEvent();
        if (marks != null && (role == trigger || role == sub) && groupTrigger != null
                && groupTrigger.getIdentifier().equals(member.getIdentifier())
                && marks.stream().allMatch(q -> q == trigger || q == sub)) {
            marks.add(role);
        } else {
            roles.put(member.getIdentifier(), new LinkedHashSet<>(Set.of(role)));
        }
    }

    /** Returns the trigger mark when held, else the only mark, else none. */
    private static <Q> Q read(Set<Q> marks, Q trigger, Q none) {
        if (marks == null) {
            return none;
        }
        return marks.contains(trigger) ? trigger : marks.iterator().next();
    }

    /** Returns qualifier when cached as matching, NoEvent when not, UnknownEvent when unknown. */
    public EventQualifier isProblemMatching(BasicProblem problemContext, Event event,
            EventQualifier qualifier) {
        return answer(problemMatching.get(problemKey(problemContext, event, qualifier)), qualifier);
    }

    /** Caches whether the event matches the problem in the role of qualifier. */
    public void setProblemMatching(BasicProblem problemContext, Event event,
            EventQualifier qualifier, Boolean matching) {
        problemMatching.put(problemKey(problemContext, event, qualifier), matching);
    }

    /** Returns the cached answer for the group, as isProblemMatching does for a problem. */
    public EventQualifier isGroupMatching(Group group, Event event, EventQualifier qualifier) {
        return answer(peek(groupMatching, group).get(key(event, qualifier)), qualifier);
    }

    /** Caches whether the event matches the group in the role of qualifier. */
    public void setGroupMatching(Group group, Event event, EventQualifier qualifier,
            Boolean matching) {
        of(groupMatching, group).put(key(event, qualifier), matching);
    }

    private static String key(Event event, EventQualifier qualifier) {
        return event.getIdentifier() + '\n' + qualifier;
    }

    private static String problemKey(BasicProblem problem, Event event, EventQualifier qualifier) {
        return problem.getName() + '\n' + key(event, qualifier);
    }

    private static EventQualifier answer(Boolean matching, EventQualifier qualifier) {
        if (matching == null) {
            return EventQualifier.UnknownEvent;
        }
        return matching ? qualifier : EventQualifier.NoEvent;
    }

    private static <V> Map<String, V> of(Map<Group, Map<String, V>> map, Group group) {
        return map.computeIfAbsent(group, k -> new LinkedHashMap<>());
    }

    private static <V> Map<String, V> peek(Map<Group, Map<String, V>> map, Group group) {
        return map.getOrDefault(group, new HashMap<>());
    }

    private static <V> Set<Group> groupsHolding(Map<Group, Map<String, V>> map, String id) {
        Set<Group> groups = new LinkedHashSet<>();
        map.forEach((group, members) -> {
            if (members.containsKey(id)) {
                groups.add(group);
            }
        });
        return groups;
    }

    private static void removeFrom(Map<String, Set<Group>> index, String key, Group group) {
        Set<Group> groups = index.get(key);
        if (groups != null && groups.remove(group) && groups.isEmpty()) {
            index.remove(key);
        }
    }

    /** Drops the event from its group name unless another group of that name still holds it. */
    private void dropFromGroupName(String groupName, String id) {
        for (Map.Entry<Group, Map<String, Event>> e : eventsOfGroup.entrySet()) {
            if (e.getKey().getName().equals(groupName) && e.getValue().containsKey(id)) {
                return;
            }
        }
        synchronized (groupNameToEvents) {
            Set<Event> events = groupNameToEvents.get(groupName);
            if (events != null) {
                events.removeIf(e -> e.getIdentifier().equals(id));
                if (events.isEmpty()) {
                    groupNameToEvents.remove(groupName);
                }
            }
        }
    }
}

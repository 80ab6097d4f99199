package com.hp.uca.expert.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.problem.BasicProblem;

/**
 * Stand-in for the engine's group registry of a scenario. It indexes the groups by name and by
 * full problem key, records which alarms and events belong to which group and with what role, and
 * caches the answers of problem and group matching. Members are keyed by identifier within each
 * group, so a copy with the same identifier is the same member.
 */
public class Groups {

    /** Roles of an alarm that may trigger a group. */
    public final Set<Qualifier> triggerQualifiers =
            Collections.unmodifiableSet(EnumSet.of(Qualifier.Trigger, Qualifier.SubAlarm, Qualifier.Candidate));
    /** Roles of an alarm that is a sub-alarm or candidate. */
    public final Set<Qualifier> subAlarmQualifiers =
            Collections.unmodifiableSet(EnumSet.of(Qualifier.SubAlarm, Qualifier.Candidate));
    /** Role of a candidate alarm. */
    public final Set<Qualifier> candidateQualifiers =
            Collections.unmodifiableSet(EnumSet.of(Qualifier.Candidate));
    /** Role of a problem alarm. */
    public final Set<Qualifier> problemAlarmQualifiers =
            Collections.unmodifiableSet(EnumSet.of(Qualifier.ProblemAlarm));

    private final Map<String, Set<Group>> groupsByName = new LinkedHashMap<>();
    private final Map<String, Set<Group>> groupsByFullProblemKey = new LinkedHashMap<>();
    private final Map<Group, Map<String, Alarm>> alarmsOfGroup = new LinkedHashMap<>();
    private final Map<Group, Map<String, Event>> eventsOfGroup = new LinkedHashMap<>();
    private final Map<String, Set<Event>> groupNameToEvents = new HashMap<>();
    private final Map<Group, Map<String, Qualifier>> alarmRoles = new LinkedHashMap<>();
    private final Map<Group, Map<String, EventQualifier>> eventRoles = new LinkedHashMap<>();
    private final Map<String, Boolean> problemMatching = new HashMap<>();
    private final Map<Group, Map<String, Boolean>> groupMatching = new HashMap<>();
    private final Map<String, Map<String, Event>> declaredByFullProblemKey = new HashMap<>();

    /** Returns a new, empty, ordered set of groups. */
    public Set<Group> newGroupSet() {
        return new LinkedHashSet<>();
    }

    /** Returns every registered group. */
    public Collection<Group> getAllGroups() {
        Set<Group> all = newGroupSet();
        for (Set<Group> groups : groupsByName.values()) {
            all.addAll(groups);
        }
        return all;
    }

    /** Returns the groups of that name (empty when none). */
    public Set<Group> getGroup(String groupName) {
        return new LinkedHashSet<>(groupsByName.getOrDefault(groupName, Collections.emptySet()));
    }

    /** Returns the groups registered under that full problem key (empty when none). */
    public Collection<Group> getGroupFromFullProblemKey(String fullProblemKey) {
        return new LinkedHashSet<>(groupsByFullProblemKey.getOrDefault(fullProblemKey, Collections.emptySet()));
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
        Set<Group> groups = newGroupSet();
        for (Map.Entry<Group, Map<String, Alarm>> e : alarmsOfGroup.entrySet()) {
            if (e.getValue().containsKey(alarm.getIdentifier())) {
                groups.add(e.getKey());
            }
        }
        return groups;
    }

    /** Returns the groups the event was added to with addEventInGroup. */
    public Set<Group> getGroupsOfAnEvent(Event event) {
        Set<Group> groups = newGroupSet();
        for (Map.Entry<Group, Map<String, Event>> e : eventsOfGroup.entrySet()) {
            if (e.getValue().containsKey(event.getIdentifier())) {
                groups.add(e.getKey());
            }
        }
        return groups;
    }

    /** Returns the groups, except groupToIgnore, where the alarm's role is one of the qualifiers. */
    public Collection<Group> getGroupsWhereAlarmSetAs(Alarm alarm, Set<Qualifier> qualifiers, Group groupToIgnore) {
        List<Group> groups = new ArrayList<>();
        for (Map.Entry<Group, Map<String, Qualifier>> e : alarmRoles.entrySet()) {
            Qualifier role = e.getValue().get(alarm.getIdentifier());
            if (e.getKey() != groupToIgnore && role != null && qualifiers.contains(role)) {
                groups.add(e.getKey());
            }
        }
        return groups;
    }

    /** Returns the events added with addEventInGroup to groups of that name (empty when none). */
    public Set<Event> getEventsOfGroupName(String groupName) {
        synchronized (groupNameToEvents) {
            return new LinkedHashSet<>(groupNameToEvents.getOrDefault(groupName, Collections.emptySet()));
        }
    }

    /** Returns the events per group name (live map, also the lock callers hold while reading). */
    public Map<String, Set<Event>> getGroupNameToEventsMap() {
        return groupNameToEvents;
    }

    /** Registers the group by name and full problem keys, and indexes its trigger in it. */
    public void addGroupAndAttachTrigger(Group group) {
        groupsByName.computeIfAbsent(group.getName(), k -> new LinkedHashSet<>()).add(group);
        for (String key : group.getFullProblemKeys()) {
            groupsByFullProblemKey.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(group);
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
        removeFrom(groupsByName, group.getName(), group);
        for (String key : group.getFullProblemKeys()) {
            removeFrom(groupsByFullProblemKey, key, group);
        }
        alarmsOfGroup.remove(group);
        alarmRoles.remove(group);
        eventRoles.remove(group);
        groupMatching.remove(group);
        Map<String, Event> events = eventsOfGroup.remove(group);
        if (events != null) {
            for (String id : events.keySet()) {
                dropFromGroupName(group.getName(), id);
            }
        }
    }

    /** Indexes the alarm as a member of the group; the group's own maps are not touched. */
    public void addAlarmInGroup(Alarm alarm, Group group) {
        alarmsOfGroup.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(alarm.getIdentifier(), alarm);
    }

    /** Indexes the event as a member of the group; the group's own maps are not touched. */
    public void addEventInGroup(Event event, Group group) {
        eventsOfGroup.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(event.getIdentifier(), event);
        synchronized (groupNameToEvents) {
            Set<Event> events = groupNameToEvents.computeIfAbsent(group.getName(), k -> new LinkedHashSet<>());
            events.removeIf(e -> e.getIdentifier().equals(event.getIdentifier()));
            events.add(event);
        }
    }

    /** Drops the alarm's index entry and role, and removes it from the group's alarm maps. */
    public void removeAlarmFromGroup(Group group, Alarm alarm) {
        String id = alarm.getIdentifier();
        removeKey(alarmsOfGroup, group, id);
        removeKey(alarmRoles, group, id);
        group.getAlarmsMap().remove(id);
        group.getInheritedAlarmsMap().remove(id);
    }

    /** Drops the event's index entry and role, and removes it from the group's event maps. */
    public void removeEventFromGroup(Group group, Event event) {
        String id = event.getIdentifier();
        removeKey(eventsOfGroup, group, id);
        removeKey(eventRoles, group, id);
        group.getEventsMap().remove(id);
        group.getInheritedEventsMap().remove(id);
        dropFromGroupName(group.getName(), id);
    }

    /** Declares the alarm as waiting for a group of that full problem key. */
    public void declareAlarmForFullProblemKey(Alarm alarm, String fullProblemKey) {
        declareEventForFullProblemKey(alarm, fullProblemKey);
    }

    /** Declares the event as waiting for a group of that full problem key. */
    public void declareEventForFullProblemKey(Event event, String fullProblemKey) {
        declaredByFullProblemKey.computeIfAbsent(fullProblemKey, k -> new LinkedHashMap<>())
                .put(event.getIdentifier(), event);
    }

    /** Returns the alarms and events declared for that full problem key (empty when none). */
    public Collection<Event> getDeclaredForFullProblemKey(String fullProblemKey) {
        return new ArrayList<>(declaredByFullProblemKey.getOrDefault(fullProblemKey, Collections.emptyMap()).values());
    }

    /** Returns the alarm's role in the group, Qualifier.No when unset. */
    public Qualifier getSetAs(Group group, Alarm alarm) {
        return alarmRoles.getOrDefault(group, Collections.emptyMap()).getOrDefault(alarm.getIdentifier(), Qualifier.No);
    }

    /** Returns the event's role in the group, EventQualifier.NoEvent when unset. */
    public EventQualifier getSetAs(Group group, Event event) {
        return eventRoles.getOrDefault(group, Collections.emptyMap())
                .getOrDefault(event.getIdentifier(), EventQualifier.NoEvent);
    }

    /** Sets the alarm's role in the group. */
    public void setSetAs(Group group, Alarm alarm, Qualifier qualifier) {
        alarmRoles.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(alarm.getIdentifier(), qualifier);
    }

    /** Sets the event's role in the group. */
    public void setSetAs(Group group, Event event, EventQualifier qualifier) {
        eventRoles.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(event.getIdentifier(), qualifier);
    }

    /** Returns the cached answer: qualifier when matching, NoEvent when not, UnknownEvent when unknown. */
    public EventQualifier isProblemMatching(BasicProblem problemContext, Event event, EventQualifier qualifier) {
        return answer(problemMatching.get(problemContext.getName() + '\n' + matchKey(event, qualifier)), qualifier);
    }

    /** Caches whether the event matches the problem in the role of qualifier. */
    public void setProblemMatching(BasicProblem problemContext, Event event, EventQualifier qualifier, Boolean matching) {
        problemMatching.put(problemContext.getName() + '\n' + matchKey(event, qualifier), matching);
    }

    /** Returns the cached answer for the group, as isProblemMatching does for a problem. */
    public EventQualifier isGroupMatching(Group group, Event event, EventQualifier qualifier) {
        return answer(groupMatching.getOrDefault(group, Collections.emptyMap()).get(matchKey(event, qualifier)), qualifier);
    }

    /** Caches whether the event matches the group in the role of qualifier. */
    public void setGroupMatching(Group group, Event event, EventQualifier qualifier, Boolean matching) {
        groupMatching.computeIfAbsent(group, k -> new HashMap<>()).put(matchKey(event, qualifier), matching);
    }

    private static String matchKey(Event event, EventQualifier qualifier) {
        return event.getIdentifier() + '\n' + qualifier;
    }

    private static EventQualifier answer(Boolean matching, EventQualifier qualifier) {
        if (matching == null) {
            return EventQualifier.UnknownEvent;
        }
        return matching ? qualifier : EventQualifier.NoEvent;
    }

    private static void removeFrom(Map<String, Set<Group>> index, String key, Group group) {
        Set<Group> groups = index.get(key);
        if (groups != null && groups.remove(group) && groups.isEmpty()) {
            index.remove(key);
        }
    }

    private static void removeKey(Map<Group, ? extends Map<String, ?>> map, Group group, String id) {
        Map<String, ?> members = map.get(group);
        if (members != null) {
            members.remove(id);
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

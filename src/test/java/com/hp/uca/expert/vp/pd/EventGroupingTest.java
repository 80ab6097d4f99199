/*
 * Checks how ProblemDetection groups non-alarm events for problem "P". Each event is built by the
 * local event helper, marked as passing P's filter with roles, and handed over through the shared
 * base. Groups are looked up in the scenario's group registry, and each member's role is read back
 * with role. The entity tags are put on the problem before any event is handed over, so they apply
 * to every event. The first test also answers the CREATE with a problem alarm to see how the roles
 * change once the group has one.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.topology.query.result.DbRecord;

import java.util.List;

import org.junit.Test;

/**
 * Non-alarm events are grouped per problem entity, taken from topology records when the
 * problem allows database access.
 */
public class EventGroupingTest extends PdTestSupport {

    /**
     * Builds an event stamped with the current time that passed P's filter with the given roles.
     * The source identifier is what the sourceIdentifier mapper turns into the group's entity:
     * source NE1 gives the name "<p>P</p><e>ne1</e>".
     */
    private Event event(String id, String sourceId, String... roles) {
        Event event = new Event();
        event.setIdentifier(id);
        event.setSourceIdentifier(sourceId);
        event.setTimeInMilliseconds(System.currentTimeMillis());
        passes(event, "P", roles);
        return event;
    }

    /**
     * Event form of the base role helper, answering with EventQualifier instead of Qualifier.
     */
    private EventQualifier role(Group group, Event event) {
        return scenario.getGroups().getSetAs(group, event);
    }

    @Test
    public void triggerEventOpensGroupAndSubEventsOfItsEntityJoinIt() {
        // Entities come from the source identifier, so NE1, NE2 and NE3 are three possible groups.
        problem.getTags().put("ProblemEntity.Mappers", "sourceIdentifier");
        // A sub-event that arrives before any trigger opens no group, yet it is expected among the
        // members once E1 opens the NE1 group.
        Event early = handOver(event("E0", "NE1", "SubEvent"));
        assertTrue(scenario.getGroups().getAllGroups().isEmpty());
        Event trigger = handOver(event("E1", "NE1", "TriggerEvent"));
        Event sub = handOver(event("E2", "NE1", "SubEvent"));
        Event otherEntity = handOver(event("E3", "NE2", "SubEvent"));
        // NE2 and NE3 never get a trigger, so E3 and E4 must stay outside every group.
        Event noTrigger = handOver(event("E4", "NE3", "SubEvent"));

        Group group = onlyGroup();
        // The name joins the problem name and the lowercased entity.
        assertEquals("<p>P</p><e>ne1</e>", group.getName());
        assertEquals(trigger, group.getTriggerEvent());
        // no problem alarm yet: members are candidates
        assertEquals(EventQualifier.CandidateEvent, role(group, trigger));
        assertEquals(EventQualifier.CandidateEvent, role(group, sub));
        assertEquals(EventQualifier.CandidateEvent, role(group, early));
        // The events map is keyed by event identifier.
        assertTrue(group.getEventsMap().keySet().containsAll(List.of("E0", "E2")));
        assertTrue(scenario.getGroups().getGroupsOfAnEvent(otherEntity).isEmpty());
        assertTrue(scenario.getGroups().getGroupsOfAnEvent(noTrigger).isEmpty());

        // the problem alarm of an event group gives the events their final roles
        returnCreatedAlarm(onlyAction("CREATE"));
        assertNotNull(group.getProblemAlarm());
        assertEquals(EventQualifier.TriggerEvent, role(group, trigger));
        assertEquals(EventQualifier.SubEvent, role(group, sub));
    }

    @Test
    public void eachGroupOfATriggerEventWithSeveralEntitiesGetsOnlyItsOwnKey() {
        // With two mappers, trigger E1 has two entities, NODE-B from its source and e1 from its
        // identifier, so it opens two groups.
        problem.getTags().put("ProblemEntity.Mappers", "sourceIdentifier,identifier");
        handOver(event("E0", "NODE-B", "SubEvent"));
        handOver(event("E1", "NODE-B", "TriggerEvent"));

        // Each group keeps only the key of its own entity: the E1 group holds just "P#e1", made of
        // the problem name and the lowercased entity.
        assertEquals(List.of("P#e1"), group("E1").getFullProblemKeys());
        // E0 arrived before the trigger and matches only by source, so it joins the NODE-B group
        // but not the E1 group, whose entity is e1.
        assertTrue(group("NODE-B").getEventsMap().containsKey("E0"));
        assertFalse(group("E1").getEventsMap().containsKey("E0"));
    }

    @Test
    public void problemEntitiesComeFromTopologyRecordsWithDatabaseAccess() {
        // Type db makes the entity lookup use the scenario's topology records, which are keyed
        // here by source identifier.
        problem.getTags().put("ProblemEntity.Type", "db");
        // Both sources map to record NE-7, so E1 and E2 share one entity and one group.
        scenario.getTopologyRecords().put("SRC-1", List.of(new DbRecord("NE-7")));
        scenario.getTopologyRecords().put("SRC-2", List.of(new DbRecord("NE-7")));
        Event trigger = handOver(event("E1", "SRC-1", "TriggerEvent"));
        Event sub = handOver(event("E2", "SRC-2", "SubEvent"));

        Group group = onlyGroup();
        // The entity name comes from the record, lowercased: NE-7 gives ne-7.
        assertEquals("<p>P</p><e>ne-7</e>", group.getName());
        assertEquals("ne-7", group.getProblemEntity());
        assertEquals(trigger, group.getTriggerEvent());
        // The group has no problem alarm yet, so the sub-event is still a candidate.
        assertEquals(EventQualifier.CandidateEvent, role(group, sub));
    }
}

/*
 * Drives alarms through the problem detection and checks the groups they form. Each covered case
 * is traced: which alarm opens a group, its name and keys, and which later or earlier alarms join
 * it with what role. It also covers the time-window bounds, the effect of ProblemEntity.Fields,
 * and the Exclude marks that PD_Service_Exclusion sets. The trailing strings given to alarm() name
 * the filters the alarm passes; an alarm with none is never grouped.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.util.List;

import org.junit.Test;

/**
 * Alarms are grouped per problem entity, with the right roles, inside the time window.
 */
public class AlarmGroupingTest extends PdTestSupport {

    @Test
    public void triggerOpensGroupAndLaterAlarmsOfItsEntityJoinIt() {
        // A1 passes both Trigger and SubAlarm, so it opens the group and is also a member of it.
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Alarm sub = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        Alarm otherEntity = handOver(alarm("A3", "NE2", PerceivedSeverity.MINOR, "SubAlarm"));
        Alarm noFilter = handOver(alarm("X1", "NE1", PerceivedSeverity.MINOR));

        Group group = onlyGroup();
        // The name pairs the problem name P with the entity in lower case: NE1 becomes ne1.
        assertEquals("<p>P</p><e>ne1</e>", group.getName());
        assertEquals(trigger, group.getTriggerEvent());
        // no problem alarm yet: members are candidates
        assertEquals(Qualifier.Candidate, role(group, trigger));
        assertEquals(Qualifier.Candidate, role(group, sub));
        // Only A1 and A2 are members: A3's entity NE2 gives a different key, and X1 passes no
        // filter.
        assertEquals(2, group.getAlarmList().size());
        assertTrue(scenario.getGroups().getGroupsOfAnAlarm(otherEntity).isEmpty());
        assertTrue(scenario.getGroups().getGroupsOfAnAlarm(noFilter).isEmpty());
    }

    @Test
    public void alarmDeclaredBeforeTheGroupOpensIsAttachedWhenItOpensUnlessRetracted() {
        // A0 arrives before any trigger, so no group exists yet, and it has to be picked up when
        // the group opens.
        Alarm early = handOver(alarm("A0", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        Alarm retracted = handOver(alarm("Z0", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        // Z0 is retracted from the session before the trigger arrives, so it should not be
        // attached when the group opens.
        scenario.getSession().retract(retracted);
        assertTrue(scenario.getGroups().getAllGroups().isEmpty());

        handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));

        assertEquals(Qualifier.Candidate, role(onlyGroup(), early));
        assertTrue(onlyGroup().getAlarmsMap().containsKey("A0"));
        // Qualifier.No is the role of an alarm that is not in the group.
        assertEquals(Qualifier.No, role(onlyGroup(), retracted));
        assertFalse(onlyGroup().getAlarmsMap().containsKey("Z0"));
    }

    @Test
    public void eachGroupOfATriggerWithSeveralEntitiesGetsOnlyItsOwnKey() {
        // Two mappers give the trigger two problem entities: its managed entity and its probable
        // cause. Each entity opens its own group.
        problem.getTags().put("ProblemEntity.Mappers", "originatingManagedEntity,probableCause");
        Alarm early = handOver(alarm("M0", "NE5", PerceivedSeverity.MINOR, "SubAlarm"));
        handOver(alarm("M1", "NE5", PerceivedSeverity.MAJOR, "Trigger"));

        // Full keys are the problem name, '#', and the entity in lower case: NE5 gives "P#ne5" and
        // pc-M1 gives "P#pc-m1".
        assertEquals(List.of("P#ne5"), group("NE5").getFullProblemKeys());
        assertEquals(List.of("P#pc-m1"), group("pc-M1").getFullProblemKeys());
        assertTrue(group("NE5").getAlarmsMap().containsKey(early.getIdentifier()));
        // M0 passed before either group existed, yet it joins only the NE5 group, the one whose
        // entity it shares with the trigger.
        assertFalse(group("pc-M1").getAlarmsMap().containsKey(early.getIdentifier()));
    }

    @Test
    public void subAlarmOutsideTheTimeWindowStaysOut() {
        // The window spans 1000 ms before and 1000 ms after the trigger's time.
        problem.getTags().put("TimeWindow.After", "1000");
        problem.getTags().put("TimeWindow.Before", "1000");
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Alarm late = alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        late.setTimeInMilliseconds(trigger.getTimeInMilliseconds() + 1001);
        Alarm early = alarm("A3", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        early.setTimeInMilliseconds(trigger.getTimeInMilliseconds() - 1001);
        Alarm inside = alarm("A4", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        // An offset of exactly +1000 ms is still inside, so the bound is inclusive, while ±1001 ms
        // falls outside on either side.
        inside.setTimeInMilliseconds(trigger.getTimeInMilliseconds() + 1000);
        handOver(late);
        handOver(early);
        handOver(inside);

        Group group = onlyGroup();
        assertEquals(Qualifier.No, role(group, late));
        assertEquals(Qualifier.No, role(group, early));
        assertEquals(Qualifier.Candidate, role(group, inside));
    }

    @Test
    public void alarmMissingAFieldOfItsProblemEntityIsNotAnalysed() {
        // A1 has no originatingManagedEntity, which is the one field listed here.
        // PD_Service_Enrichment.isEventMissingInformation therefore reports it as missing
        // information, and no group opens.
        problem.getTags().put("ProblemEntity.Fields", "originatingManagedEntity");
        handOver(alarm("A1", null, PerceivedSeverity.MAJOR, "Trigger"));
        assertTrue(scenario.getGroups().getAllGroups().isEmpty());
        handOver(alarm("A2", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        assertEquals(1, scenario.getGroups().getAllGroups().size());
    }

    @Test
    public void candidateAlarmOpensNoGroup() {
        // An alarm that passes only Candidate opens no group and is not taken as a problem alarm.
        // A later Trigger on the same entity still becomes the trigger.
        Alarm candidate = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Candidate"));
        assertTrue(scenario.getGroups().getAllGroups().isEmpty());
        assertNull(scenario.getGroups().getGroupOfAProblemAlarm(candidate));

        Alarm trigger = handOver(alarm("A2", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        assertEquals(trigger, onlyGroup().getTriggerEvent());
    }

    @Test
    public void alarmsOfTheGroupAreMarkedByTheExcludeMappers() {
        // Per PD_Service_Exclusion.mark, A2 maps "excluded" and gets Exclude. The NoMatch mapper
        // "kept" maps on A2, so A2 does not get ExcludeFromWM. A3 lacks "kept", so the NoMatch
        // mapper fails and A3 gets ExcludeFromWM, but not Exclude.
        problem.getTags().put("Exclude.Mapper", "excluded");
        problem.getTags().put("Exclude.FromWM.NoMatch.Mapper", "kept");
        handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Alarm excluded = alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        excluded.getCustomFields().put("excluded", "true");
        excluded.getCustomFields().put("kept", "true");
        Alarm fromWM = alarm("A3", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        handOver(excluded);
        handOver(fromWM);

        assertEquals(Boolean.TRUE, excluded.getVar().get("Exclude"));
        assertNull(excluded.getVar().get("ExcludeFromWM"));
        assertNull(fromWM.getVar().get("Exclude"));
        assertEquals(Boolean.TRUE, fromWM.getVar().get("ExcludeFromWM"));
    }
}

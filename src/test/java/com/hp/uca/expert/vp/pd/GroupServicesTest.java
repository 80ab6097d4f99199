/*
 * Exercises the PD_Service_Group calls available to problems: switching the trigger, forcing or
 * removing roles, listing the groups of an alarm, choosing the lead group, and deciding whether a
 * group is still active. Each test builds its groups by handing NE1 alarms to ProblemDetection and
 * reads the roles back through the base role helper. Tags are changed between calls, and the next
 * check already follows the new values. The last two tests let the watchdog items or an alarm
 * change retract a group.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.core.internal.ProblemDetection;
import com.hp.uca.expert.vp.pd.services.PD_Service_Group;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.util.List;

import org.junit.Test;

/**
 * The group services offered to problem authors, and the retraction of a group whose
 * growth ended.
 */
public class GroupServicesTest extends PdTestSupport {

    @Test
    public void triggerIsSwitchedAndAlarmsAreRemovedOrForcedInTheirGroups() {
        // No problem alarm is created, so the group never gets one and its members keep their
        // candidate roles.
        problem.getTags().put("ProblemAlarm.Creation", "false");
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Alarm other = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        Group group = onlyGroup();

        // Without a problem alarm, both the old and the new trigger are expected as candidates
        // after the switch.
        PD_Service_Group.reuseGroupWithAnotherTrigger(group, other);
        assertSame(other, group.getTriggerEvent());
        assertEquals(Qualifier.Candidate, role(group, trigger));
        assertEquals(Qualifier.Candidate, role(group, other));

        // forceRole sets the role for this group only, here making the old trigger a sub-alarm.
        PD_Service_Group.forceRole(group, trigger, Qualifier.SubAlarm);
        assertEquals(Qualifier.SubAlarm, role(group, trigger));

        // removing the trigger from its groups also removes it as trigger
        PD_Service_Group.removeAlarmFromGroups(scenario, other);
        assertNull(group.getTriggerEvent());
        assertFalse(group.getAlarmsMap().containsKey("A2"));
        assertEquals(Qualifier.No, role(group, other));
        assertTrue(scenario.getGroups().getGroupsOfAnAlarm(other).isEmpty());
        // The forced role of A1 survives the removal of the other alarm.
        assertEquals(Qualifier.SubAlarm, role(group, trigger));
    }

    @Test
    public void oldTriggerStaysSubAlarmWhenTheGroupHasAProblemAlarm() {
        // problemAlarmFor hands the trigger over and answers its CREATE, so the group already has
        // a problem alarm before A2 arrives.
        Alarm trigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm");
        problemAlarmFor(trigger);
        Alarm other = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        Group group = onlyGroup();

        PD_Service_Group.reuseGroupWithAnotherTrigger(group, other);
        assertSame(other, group.getTriggerEvent());
        // Because the group has a problem alarm, the old trigger keeps its sub-alarm role instead
        // of falling back to candidate.
        assertEquals(Qualifier.SubAlarm, role(group, trigger));
        // the new trigger is also a sub-alarm
        assertEquals(Qualifier.Trigger, role(group, other));
        // The new trigger counts as a sub-alarm for this lookup, so its group is listed.
        assertEquals(List.of(group), List.copyOf(PD_Service_Group.getGroupsWhereAlarmSetAsCandidateOrSubAlarm(other, null)));
    }

    @Test
    public void groupsOfAnAlarmLeaveOutTheGroupToIgnoreAndTheLeadHasTheLowestPriority() {
        // Q gets priority 1 and P gets priority 2; the lower number is expected to make Q the
        // lead.
        newProblem("Q").getTags().put("Problem.Priority", "1");
        problem.getTags().put("Problem.Priority", "2");
        Alarm a = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger");
        // A1 also passes Q's filter, so this one alarm opens a group on NE1 under each problem.
        passes(a, "Q", "Trigger");
        handOver(a);
        Group p = group("P", "NE1");
        Group q = group("Q", "NE1");

        // The second argument names a group to leave out: passing p leaves only q, and passing
        // null leaves both.
        assertEquals(List.of(q), List.copyOf(PD_Service_Group.getGroupsOfAnAlarm(a, p)));
        assertEquals(2, PD_Service_Group.getGroupsOfAnAlarm(a, null).size());

        List<Group> groups = List.of(p, q);
        assertSame(q, PD_Service_Group.calculateLeadGroup(groups));
        // When the list is not sorted, the lead is computed from priority, so q leads and p does
        // not.
        assertTrue(PD_Service_Group.isLeadGroup(q, groups, false));
        assertFalse(PD_Service_Group.isLeadGroup(p, groups, false));
        // sorted: the first group leads
        assertTrue(PD_Service_Group.isLeadGroup(p, groups, true));
    }

    @Test
    public void groupWithAProblemAlarmEndsWhenItIsTerminated() {
        // With a problem alarm attached, the group stays active until an end-of-growth tag
        // applies.
        Alarm pa = problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Group group = onlyGroup();
        assertTrue(PD_Service_Group.isStillActiveGroup(group, problem));

        // Under this tag, a terminated problem alarm ends the group's growth.
        problem.getTags().put("Group.EndOfGrowth.ProblemAlarm.Terminated", "true");
        pa.setOperatorState(OperatorState.TERMINATED);
        assertFalse(PD_Service_Group.isStillActiveGroup(group, problem));
    }

    @Test
    public void emptyGroupWithoutProblemAlarmEndsUnlessKeptAliveUntilTheEndOfItsTimeWindow() {
        problem.getTags().put("ProblemAlarm.Creation", "false");
        // Under this tag, a group without a problem alarm ends once no alarms are left in it.
        problem.getTags().put("Group.EndOfGrowth.Alarms.None", "true");
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Group group = onlyGroup();
        assertTrue(PD_Service_Group.isStillActiveGroup(group, problem));

        // Removing the only alarm empties the group, which the tag then counts as ended.
        PD_Service_Group.removeAlarmFromGroup(scenario, trigger, group);
        assertFalse(PD_Service_Group.isStillActiveGroup(group, problem));

        // Keep-alive holds the empty group active while its time window lasts, here 60000 ms
        // after. With 0 ms the window is already over, so the group ends.
        problem.getTags().put("Group.KeepAlive.Until.EndOfTimeWindow", "true");
        problem.getTags().put("TimeWindow.After", "60000");
        assertTrue(PD_Service_Group.isStillActiveGroup(group, problem));
        problem.getTags().put("TimeWindow.After", "0");
        assertFalse(PD_Service_Group.isStillActiveGroup(group, problem));
    }

    @Test
    public void groupKeptAliveUntilTheEndOfItsTimeWindowIsRetractedWhenItEnds() {
        problem.getTags().put("Group.EndOfGrowth.Alarms.None", "true");
        problem.getTags().put("Group.KeepAlive.Until.EndOfTimeWindow", "true");
        // A 300 ms window: the first watchdog firing comes before it ends, and the second comes
        // after a 600 ms sleep.
        problem.getTags().put("TimeWindow.After", "300");
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Group group = onlyGroup();
        PD_Service_Group.removeAlarmFromGroup(scenario, trigger, group);
        fireWatchdogItems();
        assertTrue(scenario.getGroups().getAllGroups().contains(group));

        sleep(600);
        // Now that the window is over, the watchdog's group check retracts the group from the
        // scenario.
        fireWatchdogItems();

        assertFalse(scenario.getGroups().getAllGroups().contains(group));
    }

    @Test
    public void problemDetectionRetractsAGroupWhoseGrowthEnded() {
        // Under this tag, a cleared problem alarm ends the group's growth.
        problem.getTags().put("Group.EndOfGrowth.ProblemAlarm.Cleared", "true");
        Alarm pa = problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger"));
        Group group = onlyGroup();

        pa.setNetworkState(NetworkState.CLEARED);
        // The alarm change is passed to ProblemDetection as the engine would pass it, and this is
        // what retracts the group.
        ProblemDetection.onAlarmChange(pa);

        assertFalse(scenario.getGroups().getAllGroups().contains(group));
    }
}

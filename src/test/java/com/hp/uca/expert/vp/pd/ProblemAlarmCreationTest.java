/*
 * Checks when a group asks for its problem alarm and what happens when that alarm comes back. Each
 * test sets tags or policy on the shared problem, hands alarms over, and then inspects the CREATE,
 * TERMINATE or SETATTR actions and the groups that result. The delay case only works in order: the
 * alarm is handed over, time passes, and then the watchdog items are fired. The later tests cover
 * creation criteria, the groups a returned alarm attaches to or opens, and the severity refresh.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import org.junit.Test;

/**
 * A group asks for its problem alarm after the creation delay when its criteria hold, and
 * recognises it when it comes back.
 */
public class ProblemAlarmCreationTest extends PdTestSupport {

    @Test
    public void createIsSentWithTheRecognitionKeyOnlyAfterTheCreationDelay() {
        // The delay is set before any alarm arrives, so the group's creation request is held back
        // and no CREATE exists right after the hand-over.
        problem.getTags().put("Creation.Delay", "300");
        handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        assertTrue(actions("CREATE").isEmpty());

        // The pause of 700 outlasts the delay of 300, so the held item is due when the watchdog
        // items are fired next.
        sleep(700);
        fireWatchdogItems();

        Action create = onlyAction("CREATE");
        // The recognition key joins the trigger's identifier and the group name in the form
        // <trigger>A1</trigger><group>name</group>. The returned alarm is later matched to its
        // group through this key.
        assertEquals("<trigger>A1</trigger><group>" + group("NE1").getName() + "</group>", create.getCommand(KEY_FIELD));
    }

    @Test
    public void returnedProblemAlarmIsAttachedAndMembersBecomeSubAlarms() {
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Alarm sub = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));

        // Answering the CREATE must attach the alarm without sending a second request, which the
        // count check at the end confirms.
        Alarm pa = returnCreatedAlarm(onlyAction("CREATE"));

        Group group = onlyGroup();
        assertSame(pa, group.getProblemAlarm());
        assertEquals(Qualifier.ProblemAlarm, role(group, pa));
        assertEquals(Qualifier.Trigger, role(group, trigger));
        assertEquals(Qualifier.SubAlarm, role(group, sub));
        assertEquals(1, actions("CREATE").size());
    }

    @Test
    public void replaceProblemAlarmTellsWhetherItReplacedTheGroupsProblemAlarm() {
        Alarm pa = problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Group group = onlyGroup();
        Alarm other = alarm("PA-2", "NE1", PerceivedSeverity.MAJOR);

        // Passing the alarm the group already holds replaces nothing and returns false. A
        // different alarm returns true, becomes the problem alarm and takes the ProblemAlarm role.
        assertFalse(PD_Service_ProblemAlarm.replaceProblemAlarm(scenario, group, pa));
        assertTrue(PD_Service_ProblemAlarm.replaceProblemAlarm(scenario, group, other));
        assertSame(other, group.getProblemAlarm());
        assertEquals(Qualifier.ProblemAlarm, role(group, other));
    }

    @Test
    public void problemAlarmWhoseGroupIsGoneOpensANewGroup() {
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Group old = onlyGroup();
        // Removing the group from the session before the answer comes back leaves the returned
        // alarm with no group to join.
        scenario.getSession().retract(old);

        Alarm pa = returnCreatedAlarm(onlyAction("CREATE"));

        Group group = onlyGroup();
        // A new group object is opened under the old name. It keeps the original trigger, and no
        // TERMINATE is sent.
        assertNotSame(old, group);
        assertEquals(old.getName(), group.getName());
        assertSame(pa, group.getProblemAlarm());
        assertSame(trigger, group.getTriggerEvent());
        assertEquals(Qualifier.Trigger, role(group, trigger));
        assertTrue(actions("TERMINATE").isEmpty());
    }

    @Test
    public void problemAlarmWhoseGroupIsGoneIsTerminatedWhenItMayNotOpenAGroup() {
        // With group creation by problem alarms turned off, the orphan alarm cannot open a group
        // and is terminated instead, using its own identifier as AlarmId.
        problem.getProblemPolicy().setProblemAlarmAbleToCreateGroup(false);
        handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        scenario.getSession().retract(onlyGroup());

        Alarm pa = returnCreatedAlarm(onlyAction("CREATE"));

        assertTrue(scenario.getGroups().getAllGroups().isEmpty());
        assertEquals(pa.getIdentifier(), onlyAction("TERMINATE").getCommand("AlarmId"));
    }

    @Test
    public void minNbOfActiveAlarmsDoesNotCountClearedAlarms() {
        // Counts during this test: after A1 there is 1 active alarm; the cleared A2 leaves the
        // count at 1, below 2, so nothing is sent; the active A3 brings it to 2 and the CREATE
        // goes out.
        problem.getTags().put("Creation.MinNbOfActiveAlarms", "2");
        handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Alarm cleared = alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        cleared.setNetworkState(NetworkState.CLEARED);
        handOver(cleared);
        assertTrue(actions("CREATE").isEmpty());

        handOver(alarm("A3", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        onlyAction("CREATE");
    }

    @Test
    public void mandatoryAlarmsMustAllBeInTheGroup() {
        // Both X and Y must be present. A1 carries X, and A2 carries no id, so nothing is sent
        // until A3 brings Y.
        problem.getTags().put("Creation.MandatoryAlarms", "X + Y");
        Alarm trigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm");
        param(trigger, "P", "Creation.MandatoryAlarmId", "X");
        handOver(trigger);
        handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        assertTrue(actions("CREATE").isEmpty());

        Alarm y = alarm("A3", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        param(y, "P", "Creation.MandatoryAlarmId", "Y");
        handOver(y);
        onlyAction("CREATE");
    }

    @Test
    public void noCreateWhenProblemAlarmCreationIsOff() {
        Alarm trigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm");
        // The switch is read from the trigger's own parameter for problem P. The group is still
        // formed, but it does not ask for a problem alarm.
        param(trigger, "P", "ProblemAlarm.Creation", "false");
        handOver(trigger);
        handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));

        assertTrue(actions("CREATE").isEmpty());
        assertEquals(1, scenario.getGroups().getAllGroups().size());

        // A trigger on another element has no such parameter, so its group still asks. This shows
        // the switch acts per group rather than for the whole problem.
        handOver(alarm("B1", "NE2", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        assertTrue(onlyAction("CREATE").getCommand(KEY_FIELD).contains(group("NE2").getName()));
    }

    @Test
    public void triggerThatPassedTheProblemAlarmFilterIsItsOwnProblemAlarm() {
        // Because the trigger's filter list includes ProblemAlarm, the group takes the trigger as
        // its problem alarm and never sends a CREATE.
        Alarm trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "ProblemAlarm"));

        Group group = onlyGroup();
        assertSame(trigger, group.getProblemAlarm());
        assertEquals(Qualifier.ProblemAlarm, role(group, trigger));
        assertTrue(actions("CREATE").isEmpty());
    }

    @Test
    public void problemAlarmIsRefreshedWhenAnAlarmChangesItsSeverity() {
        problem.getTags().put("Refresh.ProblemAlarm.Severity", "true");
        // With HIGHEST, the problem alarm should follow the highest severity in the group. A MINOR
        // member does not raise the MAJOR alarm, so no SETATTR is sent; the CRITICAL member raises
        // it, and one SETATTR carries CRITICAL.
        problem.getTags().put("Creation.Severity", "HIGHEST");
        problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        assertTrue(actions("SETATTR").isEmpty());

        handOver(alarm("A3", "NE1", PerceivedSeverity.CRITICAL, "SubAlarm"));

        assertEquals("CRITICAL", onlyAction("SETATTR").getCommand("PerceivedSeverity"));
    }
}

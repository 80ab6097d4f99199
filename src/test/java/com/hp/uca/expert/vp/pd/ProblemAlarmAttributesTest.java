/*
 * Checks how PD_Service_ProblemAlarm derives the attributes of a problem alarm from the problem's
 * tags. The setup builds one NE1 group of six alarms that differ in severity, time, alarm type and
 * state, so that each selection mode picks a different alarm. The tests then set tags one after
 * another and recompute. A selection mode in a tag picks an alarm of the group, a literal is taken
 * as the value, a mapper reads a field, and with no tag the reference alarm decides. Further tests
 * run two selections on two threads at once and check a CREATE sent for a second group.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.x733alarm.AlarmType;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

/**
 * The attributes of the problem alarm follow the problem's tags (selection mode, literal
 * value, mapper, reference alarm).
 */
public class ProblemAlarmAttributesTest extends PdTestSupport {

    /** Trigger: WARNING at t. */
    private Alarm a1;
    /** Highest: CRITICAL, cleared. */
    private Alarm a2;
    /** Highest non-terminated non-cleared: MAJOR, acknowledged. */
    private Alarm a3;
    /** Highest non-acknowledged non-cleared: MINOR. */
    private Alarm a4;
    /** Latest: terminated. */
    private Alarm a5;
    /** Oldest. */
    private Alarm a6;

    /**
     * The only group of the scenario, holding all six alarms.
     */
    private Group group;

    @Before
    public void buildGroup() {
        // Time 0 keeps the current time, which becomes t; the other alarms are placed around it,
        // from A6 at t-10 to A5 at t+40.
        a1 = member("A1", PerceivedSeverity.WARNING, 0, AlarmType.COMMUNICATIONS_ALARM, "Trigger", "SubAlarm");
        long t = a1.getTimeInMilliseconds();
        // A2 is CRITICAL but cleared, so HIGHEST picks it while the non-cleared modes skip it.
        a2 = member("A2", PerceivedSeverity.CRITICAL, t + 20, AlarmType.EQUIPMENT_ALARM, "SubAlarm");
        a2.setNetworkState(NetworkState.CLEARED);
        // A3 is the highest of the alarms that are neither terminated nor cleared, but its
        // acknowledgement makes the non-acknowledged mode skip it.
        a3 = member("A3", PerceivedSeverity.MAJOR, t + 15, AlarmType.PROCESSING_ERROR_ALARM, "SubAlarm");
        a3.setOperatorState(OperatorState.ACKNOWLEDGED);
        // A4 has no state change, so it is the highest alarm that is neither acknowledged nor
        // cleared.
        a4 = member("A4", PerceivedSeverity.MINOR, t + 10, AlarmType.QUALITY_OF_SERVICE_ALARM, "SubAlarm");
        a5 = member("A5", PerceivedSeverity.INDETERMINATE, t + 40, null, "SubAlarm");
        a5.setOperatorState(OperatorState.TERMINATED);
        a6 = member("A6", PerceivedSeverity.INDETERMINATE, t - 10, null, "SubAlarm");
        for (Alarm a : new Alarm[] {a1, a2, a3, a4, a5, a6}) {
            handOver(a);
        }
        group = onlyGroup();
        // Six members show that the cleared and terminated alarms were kept in the group.
        assertEquals(6, group.getAlarmList().size());
    }

    /**
     * A time of 0 keeps the creation time, and a null type leaves the alarm type unset.
     */
    private Alarm member(String id, PerceivedSeverity severity, long time, AlarmType type, String... roles) {
        Alarm a = alarm(id, "NE1", severity, roles);
        if (time != 0) {
            a.setTimeInMilliseconds(time);
        }
        a.setAlarmType(type);
        return a;
    }

    private void tag(String name, String value) {
        problem.getTags().put(name, value);
    }

    @Test
    public void referenceAlarmFollowsEachSelectionMode() throws Exception {
        // With no ReferenceAlarm tag, the problem's own calculation gives trigger A1.
        assertSame(a1, problem.calculateReferenceAlarm(group));
        // Each row pairs a mode with the alarm it must pick. HIGHEST gives CRITICAL A2, OLDEST
        // gives A6 at t-10 and LATEST gives A5 at t+40. The non-acknowledged mode gives MINOR A4
        // because A2 is cleared and A3 acknowledged, and the non-terminated mode gives MAJOR A3.
        Object[][] cases = {{"HIGHEST", a2}, {"OLDEST", a6}, {"LATEST", a5}, {"TRIGGER", a1},
            {"HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED", a4}, {"HIGHEST_NON_TERMINATED_NON_CLEARED", a3}};
        for (Object[] c : cases) {
            tag("Creation.ReferenceAlarm", (String) c[0]);
            // The mode is the assertion message, so a failure names its row.
            assertSame((String) c[0], c[1], PD_Service_ProblemAlarm.calculateReferenceAlarm(group, problem));
        }
    }

    @Test
    public void severityFromMapperLiteralSelectionModeOrReferenceAlarm() {
        // With only the reference alarm tag, the severity is that of LATEST A5, INDETERMINATE.
        tag("Creation.ReferenceAlarm", "LATEST");
        assertEquals(PerceivedSeverity.INDETERMINATE, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        // A literal severity wins over the reference alarm.
        tag("Creation.Severity", "MAJOR");
        assertEquals(PerceivedSeverity.MAJOR, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        // A mode given as the severity picks MINOR from A4, and the non-terminated mode then picks
        // MAJOR from A3.
        tag("Creation.Severity", "HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED");
        assertEquals(PerceivedSeverity.MINOR, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        tag("Creation.Severity", "HIGHEST_NON_TERMINATED_NON_CLEARED");
        assertEquals(PerceivedSeverity.MAJOR, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        // The mapper reads field sev of trigger A1 and wins over the literal MAJOR; the lowercase
        // value minor still gives MINOR.
        a1.getCustomFields().put("sev", "minor");
        tag("Creation.Severity", "MAJOR");
        tag("Creation.Severity.Mapper", "sev");
        assertEquals(PerceivedSeverity.MINOR, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        // CLEAR is no creation severity: the group's highest severity is used
        a1.getCustomFields().put("sev", "CLEAR");
        tag("Creation.Severity", "CLEAR");
        // CRITICAL is the severity of A2, the group's highest alarm even though it is cleared.
        assertEquals(PerceivedSeverity.CRITICAL, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
    }

    @Test
    public void selectionsOnTwoThreadsEachReadTheirOwnGroup() throws Exception {
        // This mode reads operator states, which is where the slow alarm holds up its thread.
        tag("Creation.Severity", "HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED");
        CountDownLatch inSelection = new CountDownLatch(1);
        CountDownLatch otherDone = new CountDownLatch(1);
        // Its getOperatorState signals that the other thread's selection has started, then blocks
        // until the main thread is done or one second has passed.
        Alarm slow = new Alarm() {
            @Override
            public OperatorState getOperatorState() {
                inSelection.countDown();
                try {
                    otherDone.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getOperatorState();
            }
        };
        slow.setIdentifier("S1");
        slow.setPerceivedSeverity(PerceivedSeverity.WARNING);
        // A separate group holding only the WARNING alarm S1.
        Group slowGroup = new Group(slow, problem.getProblemContext(), "slow", "ne9", List.of());
        slowGroup.addAlarm(slow);
        AtomicReference<PerceivedSeverity> slowResult = new AtomicReference<>();
        Thread other = new Thread(() -> slowResult.set(PD_Service_ProblemAlarm.calculateSeverity(slowGroup, problem, null)));
        other.start();
        // Waits until the other thread is inside its selection, so the two selections overlap.
        inSelection.await();

        // While the other thread is paused, this selection must read its own group and give MINOR
        // from A4; afterwards the other thread must give WARNING from its only alarm.
        assertEquals(PerceivedSeverity.MINOR, PD_Service_ProblemAlarm.calculateSeverity(group, problem, null));
        otherDone.countDown();
        other.join();
        assertEquals(PerceivedSeverity.WARNING, slowResult.get());
    }

    @Test
    public void probableCauseFromLiteralSelectionModeOrReferenceAlarm() {
        // With no probable cause tag, the reference alarm A6 gives pc-A6.
        tag("Creation.ReferenceAlarm", "OLDEST");
        assertEquals("pc-A6", PD_Service_ProblemAlarm.calculateProbableCause(group, problem, null));
        // A literal is used as given, while a mode such as LATEST picks A5.
        tag("Creation.ProbableCause", "Power failure");
        assertEquals("Power failure", PD_Service_ProblemAlarm.calculateProbableCause(group, problem, null));
        tag("Creation.ProbableCause", "LATEST");
        assertEquals("pc-A5", PD_Service_ProblemAlarm.calculateProbableCause(group, problem, null));
    }

    @Test
    public void managedEntityFromMapperProblemEntityOrTrigger() {
        // problemEntity gives the group's entity and managedEntity gives NE1. A mapper tag then
        // reads probableCause from A1, giving pc-A1.
        tag("Creation.ProblemEntity", "problemEntity");
        assertEquals(group.getProblemEntity(), PD_Service_ProblemAlarm.calculateManagedEntity(group, problem, null));
        tag("Creation.ProblemEntity", "managedEntity");
        assertEquals("NE1", PD_Service_ProblemAlarm.calculateManagedEntity(group, problem, null));
        tag("Creation.ProblemEntity.FromMapper", "probableCause");
        assertEquals("pc-A1", PD_Service_ProblemAlarm.calculateManagedEntity(group, problem, null));
    }

    @Test
    public void eventTimeFromSelectionModeOrReferenceAlarm() {
        // With no EventTime tag, the reference alarm gives A2's time of t+20; a mode in the tag
        // wins over it.
        tag("Creation.ReferenceAlarm", "HIGHEST");
        assertEquals(a2.getTimeInMilliseconds(), (long) PD_Service_ProblemAlarm.calculateEventTime(group, problem, null));
        tag("Creation.EventTime", "OLDEST");
        assertEquals(a6.getTimeInMilliseconds(), (long) PD_Service_ProblemAlarm.calculateEventTime(group, problem, null));
        tag("Creation.EventTime", "TRIGGER");
        assertEquals(a1.getTimeInMilliseconds(), (long) PD_Service_ProblemAlarm.calculateEventTime(group, problem, null));
    }

    @Test
    public void alarmTypeFromLiteralSelectionModeOrReferenceAlarm() {
        tag("Creation.ReferenceAlarm", "HIGHEST");
        assertEquals(AlarmType.EQUIPMENT_ALARM, PD_Service_ProblemAlarm.calculateAlarmType(group, problem, null));
        // The literal is matched regardless of case, and an unknown name falls back to
        // UNKNOWN_ALARM_TYPE.
        tag("Creation.AlarmType", "environmental_alarm");
        assertEquals(AlarmType.ENVIRONMENTAL_ALARM, PD_Service_ProblemAlarm.calculateAlarmType(group, problem, null));
        tag("Creation.AlarmType", "HIGHEST_NON_TERMINATED_NON_CLEARED");
        assertEquals(AlarmType.PROCESSING_ERROR_ALARM, PD_Service_ProblemAlarm.calculateAlarmType(group, problem, null));
        tag("Creation.AlarmType", "no such type");
        assertEquals(AlarmType.UNKNOWN_ALARM_TYPE, PD_Service_ProblemAlarm.calculateAlarmType(group, problem, null));
    }

    @Test
    public void additionalTextFromLiteralSelectionModeOrMapper() {
        tag("Creation.AdditionalText", "Fixed text");
        assertEquals("Fixed text", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null));
        // The mode picks A4; adding a mapper reads probableCause from that alarm instead of its
        // text.
        tag("Creation.AdditionalText", "HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED");
        assertEquals("text-A4", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null));
        tag("Creation.AdditionalText.Mapper", "probableCause");
        assertEquals("pc-A4", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null));
        // a mapper without selection mode maps the reference alarm
        tag("Creation.AdditionalText", "Fixed text");
        tag("Creation.ReferenceAlarm", "LATEST");
        assertEquals("pc-A5", PD_Service_ProblemAlarm.calculateAdditionalText(group, problem, null));
    }

    @Test
    public void otherAttributesAreMappedOnTheTriggerAndTheFilterOverridesTheProblem() throws Exception {
        // Entries are separated by " . ", and each pairs an attribute name with a field of the
        // trigger or with a literal such as fixed.
        tag("Creation.OtherAttributes", "Site/originatingManagedEntity . Note/probableCause . Kind/fixed");
        // The filter parameter for P on the trigger replaces the problem's Note entry, so Note
        // reads additionalText, while Site and Kind still come from the problem's tag.
        param(a1, "P", "Creation.OtherAttributes", "Note/additionalText");
        // An empty CREATE action that receives the computed attributes as commands.
        Action action = new Action("CREATE");

        PD_Service_ProblemAlarm.calculateOtherAttributes(action, group, problem);

        assertEquals("NE1", action.getCommand("Site"));
        assertEquals("text-A1", action.getCommand("Note"));
        assertEquals("fixed", action.getCommand("Kind"));
    }

    @Test
    public void createCarriesTheAttributesThatTheTagsGive() {
        tag("Creation.ReferenceAlarm", "HIGHEST");
        tag("Creation.ProbableCause", "powerFailure");
        tag("Creation.OtherAttributes", "Site/originatingManagedEntity");
        // At least two alarms are needed, so creation waits for B2.
        tag("Creation.MinNbOfAllAlarms", "2");
        // B1 and B2 open an NE2 group apart from the NE1 group of the setup.
        handOver(alarm("B1", "NE2", PerceivedSeverity.MINOR, "Trigger", "SubAlarm"));
        handOver(alarm("B2", "NE2", PerceivedSeverity.CRITICAL, "SubAlarm"));

        List<Action> creates = actions("CREATE");
        // The last CREATE is taken because the NE1 group of the setup may have sent one too.
        Action create = creates.get(creates.size() - 1);
        assertTrue(create.getCommand(KEY_FIELD).contains(group("NE2").getName()));
        // HIGHEST selects B2, so the severity is CRITICAL.
        assertEquals("CRITICAL", create.getCommand("PerceivedSeverity"));
        assertEquals("powerFailure", create.getCommand("ProbableCause"));
        assertEquals("NE2", create.getCommand("Site"));
    }
}

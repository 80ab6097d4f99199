/*
 * Checks automatic ticket creation for problem alarms and ticket propagation between a problem
 * alarm and its sub-alarms. Some tests go through the full flow: alarms are handed over, the
 * CREATE is answered, time passes, and the watchdog items are fired. Others build groups by hand
 * and call the ticket services directly. Each result is read from the TROUBLETICKET actions, using
 * the Operation, TroubleTicketId and AlarmId fields. Propagation is controlled by the two
 * PropagateFrom tags, and a sub-alarm's eligibility by its Ticketable parameter and network state.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.pd.services.PD_Service_Action;
import com.hp.uca.expert.vp.pd.services.PD_Service_TroubleTicket;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.expert.x733alarm.ProblemState;
import com.hp.uca.mediation.action.client.Action;

import java.util.List;

import org.junit.Test;

/**
 * Automatic trouble ticket creation for a problem alarm, and ticket propagation between
 * the problem alarm and the sub-alarms by policy.
 */
public class TroubleTicketTest extends PdTestSupport {

    private void automaticCreationAfterItsDelay() {
        // Both tags must be set before alarms arrive, so that the delay is counted from when the
        // problem alarm is attached.
        problem.getTags().put("TroubleTicket.AutomaticCreation", "true");
        problem.getTags().put("ProblemAlarm.TroubleTicket.Delay", "300");
    }

    /** A group built by hand: its problem alarm, and its alarms (the first one is the trigger). */
    private Group group(Alarm pa, Alarm... alarms) {
        // The first alarm becomes the trigger and is also added as a member. The name is derived
        // from the problem alarm so that groups built in one test differ.
        Group group = new Group(alarms[0], problem.getProblemContext(), "g-" + pa.getIdentifier(), "ne1", List.of());
        group.setProblemAlarm(pa);
        for (Alarm alarm : alarms) {
            group.addAlarm(alarm);
        }
        return group;
    }

    /**
     * A ticket is recognised as HANDLED with its text in the problem information. The ticket id is
     * taken from there, so "TT-7 opened" yields TT-7.
     */
    private Alarm handled(Alarm alarm, String problemInformation) {
        alarm.setProblemState(ProblemState.HANDLED);
        alarm.setProblemInformation(problemInformation);
        return alarm;
    }

    @Test
    public void ticketIsCreatedForTheProblemAlarmOnceItsDelayIsOver() {
        automaticCreationAfterItsDelay();
        problem.getTags().put("TroubleTicket.PropagateFromProblemAlarm", "TO_ALL_TICKETABLE_SUB_ALARMS");
        Alarm trigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm");
        Alarm ticketable = alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm");
        param(ticketable, "P", "SubAlarm.Ticketable", "true");
        handOver(trigger);
        handOver(ticketable);
        Alarm pa = returnCreatedAlarm(onlyAction("CREATE"));
        // The ticket waits for its own delay of 300, so none exists right after the problem alarm
        // is attached.
        assertTrue(actions("TROUBLETICKET").isEmpty());

        sleep(700);
        fireWatchdogItems();

        Action tt = onlyAction("TROUBLETICKET");
        assertEquals("Create", tt.getCommand("Operation"));
        // The problem alarm comes first, followed only by A2, the sub-alarm marked ticketable. A1
        // has no such parameter and is not listed.
        assertEquals(List.of(pa.getIdentifier(), "A2"), values(tt, "AlarmId"));
        // The group records that a creation is pending, presumably so that it is not asked for
        // again while the ticket is outstanding.
        assertTrue(onlyGroup().isTroubleTicketCreationPending());
    }

    @Test
    public void ticketIsNotCreatedBelowTheMinimumSeverityOrAfterTheMaximumDelay() {
        automaticCreationAfterItsDelay();
        Alarm tooLow = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger");
        // A CRITICAL minimum excludes this MAJOR alarm, and a maximum delay of 50 is already
        // exceeded by the pause of 700. Only A3, whose minimum MAJOR it meets, gets a ticket.
        param(tooLow, "P", "ProblemAlarm.TroubleTicket.MinSeverity", "CRITICAL");
        Alarm tooLate = alarm("A2", "NE2", PerceivedSeverity.MAJOR, "Trigger");
        param(tooLate, "P", "ProblemAlarm.TroubleTicket.MaxDelay", "50");
        Alarm eligible = alarm("A3", "NE3", PerceivedSeverity.MAJOR, "Trigger");
        param(eligible, "P", "ProblemAlarm.TroubleTicket.MinSeverity", "MAJOR");
        problemAlarmFor(tooLow);
        problemAlarmFor(tooLate);
        Alarm pa = problemAlarmFor(eligible);

        sleep(700);
        fireWatchdogItems();

        assertEquals(List.of(pa.getIdentifier()), values(onlyAction("TROUBLETICKET"), "AlarmId"));
    }

    @Test
    public void associateDissociateAndCloseOfATicketEachSayTheirOperation() {
        Alarm a4 = alarm("A4", "NE1", PerceivedSeverity.MINOR);
        Group group = group(alarm("PA", "NE1", PerceivedSeverity.MAJOR), a4);

        PD_Service_Action.associateTroubleTicket(scenario, group, problem, List.of(a4), "TT-31");
        PD_Service_Action.dissociateTroubleTicket(scenario, group, problem, List.of(a4), "TT-31");
        PD_Service_Action.closeTroubleTicket(scenario, group, problem, "TT-31");

        List<Action> sent = actions("TROUBLETICKET");
        assertEquals(3, sent.size());
        assertEquals(List.of("Associate", "Dissociate", "Close"), List.of(sent.get(0).getCommand("Operation"),
                sent.get(1).getCommand("Operation"), sent.get(2).getCommand("Operation")));
        // A dissociation names the alarms passed in, here just A4.
        assertEquals(List.of("A4"), values(sent.get(1), "AlarmId"));
    }

    @Test
    public void ticketOfTheProblemAlarmGoesToTheSubAlarmsOfItsPolicy() {
        // The expected AlarmId lists use three sub-alarms: S1 is active but not ticketable, S2 is
        // ticketable, and S3 is cleared. Null means no action at all, as TO_MASTER_ALARM has no
        // master to target from the problem alarm.
        String[][] expected = {
                {"TO_ALL_SUB_ALARMS", "[S1, S2, S3]"},
                {"TO_ALL_TICKETABLE_SUB_ALARMS", "[S2]"},
                {"TO_ALL_NON_CLEARED_SUB_ALARMS", "[S1, S2]"},
                {"TO_MASTER_ALARM", null}};
        for (String[] policy : expected) {
            problem.getTags().put("TroubleTicket.PropagateFromProblemAlarm", policy[0]);
            // Fresh alarms and a fresh group each round keep one policy's state out of the next.
            Alarm s2 = alarm("S2", "NE1", PerceivedSeverity.MINOR);
            param(s2, "P", "SubAlarm.Ticketable", "true");
            Alarm s3 = alarm("S3", "NE1", PerceivedSeverity.MINOR);
            s3.setNetworkState(NetworkState.CLEARED);
            Group group = group(handled(alarm("PA", "NE1", PerceivedSeverity.MAJOR), "TT-1"), alarm("S1", "NE1", PerceivedSeverity.MINOR), s2, s3);
            group.setTroubleTicketIdentifier("TT-1");
            // Actions build up across rounds, so only those added after this count are checked.
            int before = scenario.getActions().size();

            PD_Service_TroubleTicket.propagateTTFromPAToEligibleSA(group, problem);

            List<Action> sent = scenario.getActions().subList(before, scenario.getActions().size());
            if (policy[1] == null) {
                assertTrue(policy[0], sent.isEmpty());
            } else {
                assertEquals(policy[0], 1, sent.size());
                assertEquals("TT-1", sent.get(0).getCommand("TroubleTicketId"));
                assertEquals(policy[0], policy[1], values(sent.get(0), "AlarmId").toString());
            }
        }
    }

    @Test
    public void ticketOfASubAlarmGoesToTheMasterAlarm() {
        problem.getTags().put("TroubleTicket.PropagateFromThisAlarm", "TO_MASTER_ALARM");
        Alarm pa = alarm("PA", "NE1", PerceivedSeverity.MAJOR);
        Alarm s1 = handled(alarm("S1", "NE1", PerceivedSeverity.MINOR), "TT-7 opened");
        Alarm s2 = alarm("S2", "NE1", PerceivedSeverity.MINOR);
        Group group = group(pa, s1, s2);

        // The ticket text of handled S1 is parsed to TT-7 and sent to the group's problem alarm
        // PA, not to the sibling S2.
        PD_Service_TroubleTicket.propagateTicketFromThisAlarm(s1, group, problem);
        Action fromThisAlarm = onlyAction("TROUBLETICKET");
        assertEquals("TT-7", fromThisAlarm.getCommand("TroubleTicketId"));
        assertEquals(List.of("PA"), values(fromThisAlarm, "AlarmId"));

        // the problem alarm is being attached: the same ticket is not propagated twice
        PD_Service_TroubleTicket.propagateTTFromSAToPA(group, problem);
        assertEquals(1, actions("TROUBLETICKET").size());

        // a problem alarm that is not being attached gets the ticket of the handled sub-alarm
        PD_Service_TroubleTicket.propagateTTFromSAToPA(group(alarm("PA2", "NE1", PerceivedSeverity.MAJOR), s1, s2), problem);
        Action fromSubAlarm = actions("TROUBLETICKET").get(1);
        assertEquals("TT-7", fromSubAlarm.getCommand("TroubleTicketId"));
        assertEquals(List.of("PA2"), values(fromSubAlarm, "AlarmId"));
    }
}

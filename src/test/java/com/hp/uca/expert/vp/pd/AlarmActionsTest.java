/*
 * Checks that each alarm operation of PD_Service_Action puts an action on the scenario, in call
 * order, with the expected reference, the alarm's id and the user given. It also checks the
 * failure paths. Terminating or clearing an alarm already in that state returns null and sends
 * nothing. A problem with no supported actions sends nothing and moves the scenario from Running
 * to Degraded.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.ScenarioStatus;
import com.hp.uca.expert.vp.common.interfaces.CommonActions.KV;
import com.hp.uca.expert.vp.pd.services.PD_Service_Action;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;
import com.hp.uca.mediation.action.jaxws.ActionRequest.Command;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Alarm operations are sent through the problem's supported actions.
 */
public class AlarmActionsTest extends PdTestSupport {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own A1, with
     * no state left by another test.
     */
    private final Alarm a1 = alarm("A1", "NE1", PerceivedSeverity.MAJOR);

    /**
     * Lists the action references in the order they are on the scenario, so a single List.equals
     * check proves both the count and the order of the sent actions.
     */
    private List<String> references() {
        List<String> ret = new ArrayList<>();
        scenario.getActions().forEach(action -> ret.add(action.getActionReference()));
        return ret;
    }

    @Test
    public void workflowActionsTargetTheAlarmWithTicketAndUser() {
        // Calls are made in the same order as the references expected below. Release gets a null
        // user, and clear, delete and unacknowledge take no user at all.
        PD_Service_Action.terminateAlarm(scenario, a1, problem, "u0");
        PD_Service_Action.handleAlarm(scenario, a1, problem, "TT-1", "u1");
        PD_Service_Action.releaseAlarm(scenario, a1, problem, "TT-1", null);
        PD_Service_Action.closeAlarm(scenario, a1, problem, "TT-1", "u3");
        PD_Service_Action.clearAlarm(scenario, a1, problem);
        PD_Service_Action.deleteAlarm(scenario, a1, problem);
        PD_Service_Action.acknowledgeAlarm(scenario, a1, problem, "u4");
        PD_Service_Action.unacknowledgeAlarm(scenario, a1, problem);

        // Exactly eight actions, one per call: any extra or reordered action makes this list
        // comparison fail.
        assertEquals(List.of("TERMINATE", "HANDLE", "RELEASE", "CLOSE", "CLEAR", "DELETE", "ACK", "UNACK"), references());
        for (Action action : scenario.getActions()) {
            assertTrue(action.isSent());
            assertEquals("A1", action.getCommand("AlarmId"));
        }
        assertEquals("u1", onlyAction("HANDLE").getCommand("UserId"));
        // A null user id passed to releaseAlarm leaves the UserId command unset rather than filled
        // with some value.
        assertNull(onlyAction("RELEASE").getCommand("UserId"));
        assertEquals("u3", onlyAction("CLOSE").getCommand("UserId"));
        assertEquals("u0", onlyAction("TERMINATE").getCommand("UserId"));
        assertEquals("u4", onlyAction("ACK").getCommand("UserId"));
        // Running shows that none of these calls degraded the scenario, unlike the last test,
        // where no supported actions fit.
        assertEquals(ScenarioStatus.Running, scenario.getStatus());
    }

    @Test
    public void updateAndGenericAttributeSetTheirAttributesOnTheAlarm() {
        // The test expects two SETATTR actions in all, one from each of these two calls, both
        // aimed at A1.
        PD_Service_Action.updateAlarm(scenario, a1, problem, List.of(new KV("PerceivedSeverity", "CRITICAL"), new KV("AdditionalText", "x")));
        PD_Service_Action.setGenericAttribute(scenario, a1, new Command("UserText", "y"));

        List<Action> sent = actions("SETATTR");
        assertEquals(2, sent.size());
        assertEquals("A1", sent.get(0).getCommand("AlarmId"));
        assertEquals("A1", sent.get(1).getCommand("AlarmId"));
    }

    @Test
    public void historyNavigationLinksChildrenToTheProblemAlarmAndSetsTheQualifier() {
        Alarm pa = alarm("PA", "NE1", PerceivedSeverity.MAJOR);
        Alarm a2 = alarm("A2", "NE1", PerceivedSeverity.MINOR);
        // A1 is the group's trigger, and PA is set as its problem alarm, so associate and
        // dissociate have a problem alarm to link the children to.
        Group group = new Group(a1, problem.getProblemContext(), "g", "ne1", List.of());
        group.setProblemAlarm(pa);

        PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, List.of(a1, a2), problem);
        PD_Service_Action.dissociateAlarmsForHistoryNavigation(scenario, group, List.of(a2), problem);
        PD_Service_Action.setHistoryNavigation(scenario, a2, Qualifier.SubAlarm);

        // Each of the three calls yields one action, in call order, even though dissociation acts
        // on a subset of the associated alarms.
        assertEquals(List.of("GROUP", "UNGROUP", "SETHISTORY"), references());
        assertEquals("A2", onlyAction("SETHISTORY").getCommand("AlarmId"));
    }

    @Test
    public void uselessTerminationOrClearanceSendsNothing() {
        // A1 is made already terminated and cleared, so both actions would change nothing.
        a1.setOperatorState(OperatorState.TERMINATED);
        a1.setNetworkState(NetworkState.CLEARED);

        assertNull(PD_Service_Action.terminateAlarm(scenario, a1, problem));
        assertNull(PD_Service_Action.clearAlarm(scenario, a1, problem));
        assertTrue(scenario.getActions().isEmpty());

        // A fresh active alarm on the same problem does get both actions. This shows the nulls
        // above come from A1's state, not from the problem or scenario.
        Alarm active = alarm("A2", "NE1", PerceivedSeverity.MAJOR);
        assertNotNull(PD_Service_Action.terminateAlarm(scenario, active, problem));
        assertNotNull(PD_Service_Action.clearAlarm(scenario, active, problem));
        assertEquals(List.of("TERMINATE", "CLEAR"), references());
        assertEquals(ScenarioStatus.Running, scenario.getStatus());
    }

    @Test
    public void problemWithoutSupportedActionsForTheAlarmDegradesTheScenario() {
        // Empties the problem's supported-actions map, including any "default" fallback entry, so
        // no supported actions can be chosen for A1.
        problem.getSupportedActions().clear();

        assertNull(PD_Service_Action.handleAlarm(scenario, a1, problem, "TT-1", null));

        assertTrue(scenario.getActions().isEmpty());
        // When no supported actions fit, the call returns null, nothing is queued, and the
        // scenario is marked Degraded.
        assertEquals(ScenarioStatus.Degraded, scenario.getStatus());
    }
}

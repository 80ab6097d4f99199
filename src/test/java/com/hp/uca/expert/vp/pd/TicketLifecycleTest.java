/*
 * Checks how a trouble ticket turns into HANDLE, CLOSE and RELEASE actions on alarms when it is
 * attached to a group, changes status or related alarms, or stops being eligible. Before each test
 * a group is built by hand with a problem alarm PA, trigger A1 and sub-alarm A2. Tickets are
 * always TT-1 and list their related alarms as identifier%source strings. Group alarms come out
 * with source "default", and each action is checked for the ticket identifier before its target is
 * collected.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.troubleticket.TroubleTicket;
import com.hp.uca.expert.troubleticket.TroubleTicketStatus;
import com.hp.uca.expert.vp.pd.services.PD_Service_TT_Lifecycle;
import com.hp.uca.expert.x733alarm.AttributeChange;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * A ticket attached to a group, or whose status or related alarms change, handles, closes
 * or releases the related alarms.
 */
public class TicketLifecycleTest extends PdTestSupport {

    /**
     * Rebuilt before every test, so no test sees another test's ticket identifier.
     */
    private Group group;

    @Before
    public void groupWithProblemAlarmTriggerAndSubAlarm() {
        Alarm trigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR);
        // The trigger is given to the constructor and also added as an alarm, so the group's
        // members are A1 and A2, with PA held apart as the problem alarm.
        group = new Group(trigger, problem.getProblemContext(), "g", "ne1", List.of());
        group.setProblemAlarm(alarm("PA", "NE1", PerceivedSeverity.MAJOR));
        group.addAlarm(trigger);
        group.addAlarm(alarm("A2", "NE1", PerceivedSeverity.MINOR));
    }

    /**
     * The two user ids let the tests tell which one an action carries: the opening user on HANDLE,
     * the closing user on CLOSE.
     */
    private static TroubleTicket ticket(TroubleTicketStatus status, String... relatedAlarms) {
        TroubleTicket tt = new TroubleTicket("TT-1", status);
        tt.getRelatedAlarms().addAll(List.of(relatedAlarms));
        tt.setUserId("opened-by");
        tt.setClosedUserId("closed-by");
        return tt;
    }

    /** The alarms targeted by the actions of that reference, each checked for the ticket id. */
    private Set<String> targets(String reference) {
        // A sorted set makes the comparison independent of the order in which actions were sent,
        // and collapses any duplicate target into one entry.
        Set<String> ret = new TreeSet<>();
        for (Action action : actions(reference)) {
            assertEquals("TT-1", action.getCommand("TroubleTicketId"));
            ret.add(action.getCommand("AlarmId") + "%" + action.getCommand("SourceId"));
        }
        return ret;
    }

    /**
     * Old and new values are passed as strings. For relatedAlarms they are list texts such as
     * "[a%s, b%s]", which the service compares to find added and removed entries.
     */
    private void change(TroubleTicket tt, String name, String oldValue, String newValue) {
        PD_Service_TT_Lifecycle.onTicketHasChanged(tt, new AttributeChange(name, oldValue, newValue), problem);
    }

    @Test
    public void newTicketAttachedToGroupHandlesItsRelatedAlarmsAndTheGroupAlarms() {
        // Attaching a New ticket stores TT-1 on the group. It handles the three group alarms plus
        // the ticket's own related alarm, giving four targets.
        PD_Service_TT_Lifecycle.onTicketIsAttachedToGroup(ticket(TroubleTicketStatus.New, "X%src"), group, problem);

        assertEquals("TT-1", group.getTroubleTicketIdentifier());
        assertEquals(Set.of("A1%default", "A2%default", "PA%default", "X%src"), targets("HANDLE"));
        assertEquals("opened-by", actions("HANDLE").get(0).getCommand("UserId"));
        assertTrue(actions("CLOSE").isEmpty());
    }

    @Test
    public void closedTicketAttachedToGroupClosesTheAlarmsAndIsRetracted() {
        TroubleTicket tt = ticket(TroubleTicketStatus.Closed, "X%src");
        // A Closed ticket closes the same four targets and is marked for retraction, and nothing
        // is handled.
        PD_Service_TT_Lifecycle.onTicketIsAttachedToGroup(tt, group, problem);

        assertEquals(Set.of("A1%default", "A2%default", "PA%default", "X%src"), targets("CLOSE"));
        assertEquals("closed-by", actions("CLOSE").get(0).getCommand("UserId"));
        assertTrue(tt.isAboutToBeRetracted());
        assertTrue(actions("HANDLE").isEmpty());
    }

    @Test
    public void withoutPropagationFromTheProblemAlarmOnlyItIsHandled() {
        // NONE stops the ticket from spreading from the problem alarm to the other group alarms,
        // so PA is the only target.
        problem.getTags().put("TroubleTicket.PropagateFromProblemAlarm", "NONE");
        PD_Service_TT_Lifecycle.onTicketIsAttachedToGroup(ticket(TroubleTicketStatus.New), group, problem);

        assertEquals(Set.of("PA%default"), targets("HANDLE"));
    }

    @Test
    public void statusChangeClosesOrHandlesTheRelatedAlarmsOnlyWhenCrossingOpenAndFinished() {
        // New to Acknowledged stays within the open states, so no action is sent.
        change(ticket(TroubleTicketStatus.Acknowledged, "a%s"), "status", "New", "Acknowledged");
        assertTrue(scenario.getActions().isEmpty());

        TroubleTicket closed = ticket(TroubleTicketStatus.Closed, "a%s");
        change(closed, "status", "New", "Closed");
        assertEquals(Set.of("a%s"), targets("CLOSE"));
        assertTrue(closed.isAboutToBeRetracted());

        // Closed to New reopens the ticket and handles its related alarm. That makes two actions
        // in total across the three changes.
        change(ticket(TroubleTicketStatus.New, "b%s"), "status", "Closed", "New");
        assertEquals(Set.of("b%s"), targets("HANDLE"));
        assertEquals(2, scenario.getActions().size());
    }

    /** A ticket as the engine may deliver it, with no related alarms list at all. */
    private static TroubleTicket ticketWithoutRelatedAlarmsList(TroubleTicketStatus status) {
        // getRelatedAlarms is overridden to return null so the service sees no list at all, rather
        // than an empty one.
        return new TroubleTicket("TT-1", status) {
            @Override
            public List<String> getRelatedAlarms() {
                return null;
            }
        };
    }

    @Test
    public void statusChangeOfATicketWithoutRelatedAlarmsListSendsNothingAndIsRetracted() {
        TroubleTicket closed = ticketWithoutRelatedAlarmsList(TroubleTicketStatus.Closed);
        // Even with no list to act on, a ticket that reaches Closed is still marked for
        // retraction.
        change(closed, "status", "New", "Closed");
        assertTrue(closed.isAboutToBeRetracted());

        change(ticketWithoutRelatedAlarmsList(TroubleTicketStatus.New), "status", "Closed", "New");
        assertTrue(scenario.getActions().isEmpty());
    }

    @Test
    public void relatedAlarmsChangeHandlesTheAddedOnesAndReleasesTheRemovedOnes() {
        // From [a, b] to [b, c]: c is new and handled, a is gone and released, and b is unchanged,
        // so it gets no action.
        change(ticket(TroubleTicketStatus.New, "b%s", "c%s"), "relatedAlarms", "[a%s, b%s]", "[b%s, c%s]");

        assertEquals(Set.of("c%s"), targets("HANDLE"));
        assertEquals(Set.of("a%s"), targets("RELEASE"));
        assertEquals(2, scenario.getActions().size());
    }

    @Test
    public void ticketNoMoreEligibleIsRemovedFromItsGroupOnly() {
        // The group holds TT-2, so the ineligible TT-1 leaves it untouched. Only a matching
        // identifier is cleared, and neither call sends an action.
        group.setTroubleTicketIdentifier("TT-2");
        PD_Service_TT_Lifecycle.onTicketIsNoMoreEligible(ticket(TroubleTicketStatus.Closed), group, problem);
        assertEquals("TT-2", group.getTroubleTicketIdentifier());

        group.setTroubleTicketIdentifier("TT-1");
        PD_Service_TT_Lifecycle.onTicketIsNoMoreEligible(ticket(TroubleTicketStatus.Closed), group, problem);
        assertNull(group.getTroubleTicketIdentifier());
        assertTrue(scenario.getActions().isEmpty());
    }
}

/*
 * Builds a group with trigger A1, sub-alarm A2 and the problem alarm created for them. It then
 * clears alarms one at a time through ProblemDetection.onAlarmChange. Each test checks that a
 * single CLEAR action on the problem alarm appears only once the Clearance.Condition holds, and
 * only after any clearance delay has passed and the watchdog items have fired.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.vp.pd.core.internal.PD_TimeStamp;
import com.hp.uca.expert.vp.pd.core.internal.ProblemDetection;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import org.junit.Test;

/**
 * The problem alarm is cleared when the clearance condition of the problem, and its delay,
 * hold.
 */
public class ClearanceTest extends PdTestSupport {

    /**
     * Set by groupWithProblemAlarm at the start of each test; A1, A2 and the created problem
     * alarm.
     */
    private Alarm trigger;

    private Alarm sub;

    private Alarm pa;

    /** A group of trigger A1 and sub-alarm A2 with its problem alarm, under the given condition. */
    private void groupWithProblemAlarm(String condition) {
        // A null condition leaves whatever Clearance.Condition the problem already has.
        if (condition != null) {
            problem.getTags().put("Clearance.Condition", condition);
        }
        trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        sub = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        // The problem alarm is the one returned by the single CREATE action, so A1 and A2 must
        // already have met the creation criteria.
        pa = returnCreatedAlarm(onlyAction("CREATE"));
    }

    private void clear(Alarm alarm) {
        alarm.setNetworkState(NetworkState.CLEARED);
        // Only the network state changes here. onAlarmChange is what makes the detection
        // re-evaluate the group.
        ProblemDetection.onAlarmChange(alarm);
    }

    private void assertProblemAlarmCleared() {
        // onlyAction requires exactly one CLEAR, and it must target the problem alarm rather than
        // a member.
        assertEquals(pa.getIdentifier(), onlyAction("CLEAR").getCommand("AlarmId"));
    }

    @Test
    public void allAreClearedClearsWhenTheLastAlarmClears() {
        groupWithProblemAlarm("allAreCleared");
        clear(trigger);
        assertTrue(actions("CLEAR").isEmpty());
        clear(sub);
        assertProblemAlarmCleared();
    }

    @Test
    public void triggerIsClearedClearsWhenTheTriggerClears() {
        groupWithProblemAlarm("triggerIsCleared");
        clear(sub);
        assertTrue(actions("CLEAR").isEmpty());
        clear(trigger);
        assertProblemAlarmCleared();
    }

    @Test
    public void anyTriggerIsClearedClearsWhenAPotentialTriggerClears() {
        groupWithProblemAlarm("anyTriggerIsCleared");
        // A3 also passes Trigger, which makes it a potential trigger. Clearing it alone is enough,
        // even though A1 is still active.
        Alarm otherTrigger = handOver(alarm("A3", "NE1", PerceivedSeverity.MINOR, "Trigger", "SubAlarm"));
        clear(sub);
        assertTrue(actions("CLEAR").isEmpty());
        clear(otherTrigger);
        assertProblemAlarmCleared();
    }

    @Test
    public void noneNeverClears() {
        groupWithProblemAlarm("none");
        clear(trigger);
        clear(sub);
        assertTrue(actions("CLEAR").isEmpty());

        // Changing the tag has no effect until onGroupCheck re-evaluates the group without any new
        // alarm change.
        problem.getTags().put("Clearance.Condition", "allAreCleared");
        ProblemDetection.onGroupCheck(onlyGroup());
        assertProblemAlarmCleared();
    }

    @Test
    public void clearanceDelayAfterLastClearedClearsOnlyOnceTheDelayIsOver() {
        // With "afterLastCleared", the 300 ms delay counts from the time the last member alarm
        // cleared.
        problem.getTags().put("Clearance.Delay", "300");
        groupWithProblemAlarm("allAreCleared afterLastCleared");
        clear(trigger);
        clear(sub);
        long lastCleared = PD_TimeStamp.getLastSubAlarmClearedTime(onlyGroup());
        assertTrue(actions("CLEAR").isEmpty());

        // a later change of a cleared alarm does not start the delay again
        sleep(100);
        // A1 is already cleared; changing its operator state must not move the recorded
        // last-cleared time.
        trigger.setOperatorState(OperatorState.ACKNOWLEDGED);
        ProblemDetection.onAlarmChange(trigger);
        assertEquals(lastCleared, PD_TimeStamp.getLastSubAlarmClearedTime(onlyGroup()));

        // 100 + 700 ms is well past the 300 ms delay. fireWatchdogItems then runs the pending
        // wake-up that sends CLEAR.
        sleep(700);
        fireWatchdogItems();

        assertProblemAlarmCleared();
    }

    @Test
    public void detailedClearanceDelayWakesTheGroupUpWhenItEnds() {
        // This detailed tag sets the delay after the last clearance without a condition modifier;
        // the 1000 ms wait is twice the 500 ms delay.
        problem.getTags().put("Clearance.Delay.AfterLastCleared", "500");
        groupWithProblemAlarm("allAreCleared");
        clear(trigger);
        clear(sub);
        assertTrue(actions("CLEAR").isEmpty());

        sleep(1000);
        fireWatchdogItems();

        assertProblemAlarmCleared();
    }
}

/*
 * Checks problems whose tags ask for an internal problem alarm. The setup hands a trigger over,
 * asserts that no CREATE was sent, and fetches the InternalAlarm from the session's facts. Each
 * test then hands the internal alarm over, as the engine would, before working on it. Conversion
 * to a public problem alarm waits for the 300 ms delay tag, so the tests sleep 700 ms and fire the
 * watchdog items to let it run.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.core.internal.ProblemDetection;
import com.hp.uca.expert.vp.pd.services.PD_Service_InternalProblemAlarm;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import org.junit.Before;
import org.junit.Test;

/**
 * A problem asking for internal problem alarms gets one in the working memory; its
 * conversion to a public problem alarm is asked, delayed, cancelled or carried out.
 */
public class InternalProblemAlarmTest extends PdTestSupport {

    /**
     * Set by the setup for each test.
     */
    private Alarm trigger;

    private Group group;

    private InternalAlarm internal;

    @Before
    public void groupWithInternalProblemAlarm() {
        problem.getTags().put("InternalAlarm", "true");
        // Conversion waits 300 ms, which is shorter than the 700 ms the tests sleep.
        problem.getTags().put("ProblemAlarm.ConversionFromInternal.Delay", "300");
        trigger = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        group = onlyGroup();
        assertTrue(actions("CREATE").isEmpty());
        // The internal alarm is not sent as an action, so it is looked up among the session's
        // facts; the last one found is kept.
        for (Object fact : scenario.getSession().getFacts()) {
            if (fact instanceof InternalAlarm) {
                internal = (InternalAlarm) fact;
            }
        }
        assertNotNull("no internal alarm in the session", internal);
    }

    @Test
    public void handedOverInternalAlarmIsTheGroupsProblemAlarm() {
        // Its key field holds the trigger identifier and the group name, and ends with the same
        // group marker that a CREATE key carries.
        assertEquals("<trigger>A1</trigger><group>" + group.getName() + "</group>", internal.getCustomFields().get(KEY_FIELD));

        handOver(internal);

        assertSame(internal, group.getProblemAlarm());
        assertEquals(Qualifier.ProblemAlarm, scenario.getGroups().getSetAs(group, internal));
        assertTrue(actions("CREATE").isEmpty());
    }

    @Test
    public void conversionAfterItsDelaySendsCreateAndThePublicAlarmReplacesTheInternalOne() {
        handOver(internal);
        // Asking returns true, and the group check made right after sends no CREATE because the
        // delay has not passed yet.
        assertTrue(PD_Service_InternalProblemAlarm.askForConversionToPublicProblemAlarm(internal));
        ProblemDetection.onGroupCheck(group);
        assertTrue(actions("CREATE").isEmpty());

        // After the delay, the watchdog check sends the CREATE. Its answer replaces the internal
        // alarm, which then leaves both the session and the group while the trigger stays.
        sleep(700);
        fireWatchdogItems();

        Alarm pa = returnCreatedAlarm(onlyAction("CREATE"));
        assertSame(pa, group.getProblemAlarm());
        assertFalse(scenario.getSession().getFacts().contains(internal));
        assertEquals(Qualifier.No, scenario.getGroups().getSetAs(group, internal));
        assertSame(trigger, group.getTriggerEvent());
    }

    @Test
    public void cancelledConversionSendsNoCreate() {
        handOver(internal);
        PD_Service_InternalProblemAlarm.askForConversionToPublicProblemAlarm(internal);

        // Cancelling returns a non-null result, and afterwards neither the watchdog nor a later
        // group check sends a CREATE.
        assertNotNull(PD_Service_InternalProblemAlarm.cancelInternalAlarmPendingConversion(scenario, group));
        sleep(700);
        fireWatchdogItems();
        ProblemDetection.onGroupCheck(group);

        assertTrue(actions("CREATE").isEmpty());
        assertSame(internal, group.getProblemAlarm());
    }
}

/*
 * Checks problem families. Problems P1 and P2 share the family name F with priorities 1 and 2, and
 * each alarm passes both filters on NE1, so each problem builds its own group. The setup turns on
 * priority sort in the main policy, which the problems need in order to act as one family. Group
 * names, and the key field that a CREATE ends with, tie each action back to its group.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.config.MainPolicy;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.services.PD_Service_Util;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import org.junit.Before;
import org.junit.Test;

/**
 * In a family of problems only the master (most important) group gets a problem alarm;
 * with one problem alarm per family, the lower ones are cleared.
 */
public class FamilyTest extends PdTestSupport {

    /**
     * Kept so a test can change the tags of the priority-1 problem.
     */
    private ProblemDefault p1;

    private MainPolicy mainPolicy;

    @Before
    public void family() {
        // Priority 1 outranks priority 2, so P1's group is the one expected to get the CREATE.
        p1 = familyMember("P1", "1");
        familyMember("P2", "2");
        mainPolicy = PD_Service_Util.retrieveGeneralBehaviorDefault(scenario).getMainPolicy();
        mainPolicy.setEnablePrioritySort(true);
    }

    private ProblemDefault familyMember(String name, String priority) {
        ProblemDefault p = newProblem(name);
        p.getTags().put("Problem.FamilyName", "F");
        p.getTags().put("Problem.Priority", priority);
        return p;
    }

    /** An alarm of NE1 that passed the filters of both problems with the given roles. */
    private Alarm ofBoth(String id, String... roles) {
        Alarm alarm = alarmOf("P1", id, "NE1", PerceivedSeverity.MAJOR, roles);
        passes(alarm, "P2", roles);
        return handOver(alarm);
    }

    /**
     * Builds the group marker that the key field of a CREATE ends with, from the name of the
     * problem's NE1 group.
     */
    private String keyOf(String problemName) {
        return "<group>" + group(problemName, "NE1").getName() + "</group>";
    }

    @Test
    public void onlyTheMasterGroupOfTheFamilyGetsACreate() {
        ofBoth("A1", "Trigger", "SubAlarm");

        // Two groups exist, yet only one CREATE is sent, and its key names P1's group.
        assertTrue(onlyAction("CREATE").getCommand(KEY_FIELD).endsWith(keyOf("P1")));
        assertEquals(2, scenario.getGroups().getAllGroups().size());
    }

    @Test
    public void familyWithoutPrioritySortIsNoFamily() {
        // With sorting off, each of the two problems creates its own problem alarm.
        mainPolicy.setEnablePrioritySort(false);
        ofBoth("A1", "Trigger", "SubAlarm");

        assertEquals(2, actions("CREATE").size());
    }

    @Test
    public void withOneProblemAlarmPerFamilyTheLowerProblemAlarmIsClearedWhenTheHigherOneAttaches() {
        mainPolicy.setOnlyOnePbAlarmPerProblemFamily(true);
        // P1 now needs two active alarms, so the first alarm lets only the lower problem P2
        // create.
        p1.getTags().put("Creation.MinNbOfActiveAlarms", "2");
        ofBoth("A1", "Trigger", "SubAlarm");
        Alarm lowerPa = returnCreatedAlarm(onlyAction("CREATE"));
        assertSame(lowerPa, group("P2", "NE1").getProblemAlarm());

        // The second alarm gives P1 its two active alarms, so P1 sends the second CREATE.
        ofBoth("A2", "SubAlarm");
        assertEquals(2, actions("CREATE").size());
        Alarm higherPa = returnCreatedAlarm(actions("CREATE").get(1));

        assertSame(higherPa, group("P1", "NE1").getProblemAlarm());
        // Once P1's problem alarm is attached, a CLEAR is expected for P2's problem alarm, which
        // then leaves P2's group and loses its role there.
        assertEquals(lowerPa.getIdentifier(), onlyAction("CLEAR").getCommand("AlarmId"));
        assertNull(group("P2", "NE1").getProblemAlarm());
        assertEquals(Qualifier.No, scenario.getGroups().getSetAs(group("P2", "NE1"), lowerPa));
    }
}

/*
 * Checks the navigation qualifiers that ProblemDetection sends in SETHISTORY actions.
 * newNavigation reads only the actions sent since its previous call, counted in sent, and fails
 * when one alarm appears twice in that batch. The first test moves sent past the actions caused by
 * its setup, so only the effect of the new sub-alarm is read.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.services.PD_Service_Navigation;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Alarms whose role changed are flagged, and their navigation qualifier is sent once.
 */
public class NavigationTest extends PdTestSupport {

    /**
     * Number of SETHISTORY actions already read; newNavigation starts reading after it.
     */
    private int sent;

    /** Alarm id to navigation qualifier of the SETHISTORY actions sent since the last call. */
    private Map<String, String> newNavigation() {
        List<Action> all = actions("SETHISTORY");
        Map<String, String> ret = new LinkedHashMap<>();
        for (Action action : all.subList(sent, all.size())) {
            // put returns the previous value, so a non-null result means the alarm got two
            // SETHISTORY actions in the same batch.
            assertNull("sent twice: " + all, ret.put(action.getCommand("AlarmId"), action.getCommand("Navigation")));
        }
        sent = all.size();
        return ret;
    }

    @Test
    public void onlyTheAlarmsWhoseRoleChangedGetTheirNavigationOnce() {
        Alarm pa = problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        sent = actions("SETHISTORY").size();

        // Only A3 and the problem alarm are expected in the batch, and A1, whose role is
        // unchanged, gets none.
        Alarm sub = handOver(alarm("A3", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));

        assertEquals(Map.of("A3", "SubAlarm", pa.getIdentifier(), "ProblemAlarm"), newNavigation());
        for (Alarm alarm : List.of(sub, pa)) {
            // The flag is expected to be false after the qualifier was sent.
            assertEquals(Boolean.FALSE, alarm.getVar().get("NeedNavigationUpdate"));
        }
    }

    @Test
    public void candidateAlarmIsMarkedWhileTheMarkLasts() {
        // A candidate stays marked for 300 ms, but no qualifier is sent until marking is enabled
        // in the main policy.
        problem.getTags().put("MarkCandidate.Duration", "300");
        handOver(alarm("C0", "NE1", PerceivedSeverity.MINOR, "Candidate"));
        assertTrue(newNavigation().isEmpty());

        problems.getGeneralBehavior().getMainPolicy().getCandidateVisibility().setMarkCandidate(true);
        Alarm candidate = handOver(alarm("C1", "NE1", PerceivedSeverity.MINOR, "Candidate"));
        assertEquals(Map.of("C1", "Candidate"), newNavigation());

        // After 700 ms the mark has lapsed, so the computed qualifier is No.
        sleep(700);
        assertEquals(Qualifier.No, PD_Service_Navigation.computeNavigationQualifier(candidate));
    }
}

/*
 * Checks how topology context reports attached to a group reach the problem through its two
 * topology callbacks. A recording subclass of ProblemDefault stands in for the problem and stores,
 * per group name, the set passed to the eligible-root-cause callback, or an empty set for the
 * no-eligible callback. Each report built here has one context item under one unique id. The last
 * test calls the service that derives a report's problem entities directly, without any group.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.report.TopologyContextReport.TopologyContextItem;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.services.PD_Service_TopologyReport;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * A topology report attached to a group is evaluated, and the problem is called back with
 * the eligible sub-root-causes of the group's problem alarm.
 */
public class TopologyReportTest extends PdTestSupport {

    /** Records the topology callbacks: group name to eligible root causes (empty for none). */
    private static class RecordingProblem extends ProblemDefault {

        /**
         * A later callback for the same group overwrites the earlier entry, so the map always
         * holds the last evaluation.
         */
        private final Map<String, Set<Alarm>> found = new HashMap<>();

        RecordingProblem(String name) {
            super(name);
        }

        @Override
        public void whatToDoWhenTopologyReportFoundEligibleRCAs(Group group, Set<Alarm> rootCauseCandidates) {
            found.put(group.getName(), rootCauseCandidates);
        }

        @Override
        public void whatToDoWhenTopologyReportFoundNoEligibleRCA(Group group) {
            found.put(group.getName(), Set.of());
        }
    }

    /**
     * The item map is wrapped in a HashMap so the stored map can be changed later, and the id
     * becomes part of the item key so two reports never share an item key.
     */
    private static TopologyContextReport report(String id, String uniqueId, List<Alarm> rootCauses, List<Alarm> subRootCauses) {
        TopologyContextReport report = new TopologyContextReport();
        report.setIdentifier(id);
        report.setTimeInMilliseconds(System.currentTimeMillis());
        TopologyContextItem item = new TopologyContextItem();
        item.getRootCauses().addAll(rootCauses);
        item.getSubRootCauses().addAll(subRootCauses);
        report.getContextMapByUniqueId().put(uniqueId, new HashMap<>(Map.of("c-" + id, item)));
        return report;
    }

    @Test
    public void reportOnTheProblemAlarmGivesItsEligibleSubRootCausesToTheProblem() {
        RecordingProblem recorder = new RecordingProblem("T");
        // Copying the shared problem's tags and actions gives the recorder the same configuration
        // as the other tests.
        recorder.getTags().putAll(problem.getTags());
        recorder.getSupportedActions().putAll(problem.getSupportedActions());
        problems.addProblem(recorder);
        // each trigger is its group's problem alarm
        Alarm pa1 = handOver(alarmOf("T", "A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "ProblemAlarm"));
        Alarm pa2 = handOver(alarmOf("T", "A2", "NE2", PerceivedSeverity.MAJOR, "Trigger", "ProblemAlarm"));
        Alarm subRootCause = alarm("B1", "NE9", PerceivedSeverity.MINOR);

        // unique ids are matched to the (lower-cased) problem entity whatever their case
        TopologyContextReport withSubRootCause = report("R1", "NE1", List.of(pa1), List.of(pa1, subRootCause));
        passes(withSubRootCause, "T", "SubEvent");
        // Here the only sub-root-cause is the problem alarm itself, which leaves nothing eligible
        // and leads to the empty-set callback.
        TopologyContextReport withoutSubRootCause = report("R2", "ne2", List.of(pa2), List.of(pa2));
        passes(withoutSubRootCause, "T", "SubEvent");
        handOver(withSubRootCause);
        handOver(withoutSubRootCause);

        // Group names take the form <p>problem</p><e>entity</e> with the entity lower-cased, which
        // is how both "NE1" and "ne2" reach their groups.
        assertEquals(Map.of("<p>T</p><e>ne1</e>", Set.of(subRootCause), "<p>T</p><e>ne2</e>", Set.of()), recorder.found);
    }

    @Test
    public void eachReportAttachedToTheGroupIsTheOneEvaluated() {
        RecordingProblem recorder = new RecordingProblem("T");
        recorder.getTags().putAll(problem.getTags());
        problems.addProblem(recorder);
        Alarm pa = handOver(alarmOf("T", "A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "ProblemAlarm"));
        Alarm s1 = alarm("S1", "NE8", PerceivedSeverity.MINOR);
        Alarm s4 = alarm("S4", "NE9", PerceivedSeverity.MINOR);
        // Both reports share the unique id ne1 and the same root cause, so they attach to the same
        // group.
        TopologyContextReport first = report("R1", "ne1", List.of(pa), List.of(s1));
        passes(first, "T", "SubEvent");
        TopologyContextReport second = report("R3", "ne1", List.of(pa), List.of(s4));
        passes(second, "T", "SubEvent");
        handOver(first);
        assertEquals(Set.of(s1), recorder.found.get("<p>T</p><e>ne1</e>"));

        handOver(second);

        // The second report's answer replaces the first, which shows that the newly attached
        // report is the one evaluated and not the first one again.
        assertEquals(Set.of(s4), recorder.found.get("<p>T</p><e>ne1</e>"));
    }

    @Test
    public void problemEntitiesOfAReportAreTheUniqueIdsHavingRootCauses() throws Exception {
        Alarm rootCause = alarm("A1", "NE1", PerceivedSeverity.MAJOR);
        TopologyContextReport report = report("R1", "ne1", List.of(rootCause), List.of());
        // ne2 carries the alarm only as a sub-root-cause, so it does not count as a problem
        // entity. The result is just ne1.
        report.getContextMapByUniqueId().putAll(report("R2", "ne2", List.of(), List.of(rootCause)).getContextMapByUniqueId());

        assertEquals(List.of("ne1"), PD_Service_TopologyReport.computeProblemEntity(report));
        // A report with no root causes anywhere yields null rather than an empty list.
        assertNull(PD_Service_TopologyReport.computeProblemEntity(report("R3", "ne3", List.of(), List.of())));
    }
}

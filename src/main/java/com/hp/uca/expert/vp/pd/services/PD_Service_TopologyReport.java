package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.pd.core.internal.PD_TopologyReport;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper services around the topology context report of a group
 */
public class PD_Service_TopologyReport {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_TopologyReport.class);

    /**
     * Determines the problem entity (asset) from a topology report must be opened
     * 
     * @param report
     * @return id
     * @throws Exception
     */
    public static List<String> computeProblemEntity(TopologyContextReport report) throws Exception {

        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "computeProblemEntity()", String.format(
                    "[report=%s, %s]", report.getIdentifier(),
                    report.getClass()));
        }

        // Stays null, not empty, when no entity has root causes, so callers must check for null.
        List<String> problemEntities = null;

        // first build set of unique ids having root causes
        final Set<String> setOfDbUniqueId = new HashSet<String>();
        // A unique id qualifies if any of its context items has at least one root cause. The set
        // drops duplicates, and the order of the returned list is not defined.
        for (Map.Entry<String, List<TopologyContextReport.TopologyContextItem>> entry : report
                .getContextsByUniqueId().entrySet()) {

            final String dbUniqueId = entry.getKey();

            final List<TopologyContextReport.TopologyContextItem> contexts = entry.getValue();
            if (contexts != null) {
                for (TopologyContextReport.TopologyContextItem topologyContext : contexts) {
                    // Adding again for further items with root causes is harmless because of the
                    // set.
                    if (CollectionUtils.isNotEmpty(topologyContext.getRootCauses())) {
                        setOfDbUniqueId.add(dbUniqueId);
                    }
                } // end for
            }
        } // end for

        if (!setOfDbUniqueId.isEmpty()) {
            problemEntities = new ArrayList<String>(setOfDbUniqueId);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(
                    LOG,
                    "computeProblemEntity(): "
                            + (problemEntities != null ? Arrays.toString(problemEntities
                                    .toArray(new String[problemEntities.size()])) : null));
        }

        return problemEntities;
    }// end method

    /**
     * @param report
     * @param rca
     * @return list of itemContext for each related alarm of the pb
     */
    public static List<TopologyContextReport.TopologyContextItem> getContextItemsOfRCA(TopologyContextReport report,
            Alarm rca) {

        final List<TopologyContextReport.TopologyContextItem> result = new ArrayList<TopologyContextReport.TopologyContextItem>();
        // Scans every context item of every unique id and keeps those whose root causes contain
        // the given alarm. Matching relies on the equality that the contains() check of the root
        // cause collection applies to Alarm.
        for (Map.Entry<String, Map<String, TopologyContextReport.TopologyContextItem>> entry : report
                .getContextMapByUniqueId()
                .entrySet()) {
            // Entries with a null inner map are skipped; null items inside the inner map are not
            // guarded.
            if (entry.getValue() == null) {
                continue;
            } // end if
            for (Map.Entry<String, TopologyContextReport.TopologyContextItem> cEntry : entry.getValue()
                    .entrySet()) {
                TopologyContextReport.TopologyContextItem contextItem = cEntry.getValue();
                if ((contextItem.getRootCauses() != null)
                        && contextItem.getRootCauses().contains(rca)) {
                    result.add(contextItem);
                } // end if
            } // end for
        } // end for
        return result;
    }// end method

    /**
     * Gets the TopologyReport group of the given group
     * 
     * @param scenario
     * @param group
     * @return the TopologyReport group of the given group
     */
    public static TopologyContextReport getTopologyReportOfGroup(Scenario scenario, Group group) {
        // Returns the first TopologyContextReport among the group's events. The set's iteration
        // order decides which one wins if there are several, and null is returned when none
        // exists.
        Set<Event> eventsOfGroup = scenario.getGroups().getEventsOfGroupName(group.getName());
        for (Event event : eventsOfGroup) {
            if (event instanceof TopologyContextReport) {
                return (TopologyContextReport) event;
            }
        }
        return null;
    }

    /**
     * @param scenario
     * @param group
     * @param pb
     * @throws Exception
     * @see PD_TopologyReport#process(TopologyContextReport, Group, Scenario, ProblemInterface)
     */
    public static void checkForTopologyReportEvaluation(Scenario scenario, Group group,
            ProblemInterface pb) throws Exception {
        TopologyContextReport report = getTopologyReportOfGroup(scenario, group);
        // Evaluation is skipped silently when the group has no topology report.
        if (report != null) {
            PD_TopologyReport.process(report, group, scenario, pb);
        }
    }

}// end class

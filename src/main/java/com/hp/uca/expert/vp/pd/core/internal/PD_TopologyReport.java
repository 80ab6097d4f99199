package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topology report management.
 */
public final class PD_TopologyReport {
    private static final Logger LOG = LoggerFactory.getLogger(PD_TopologyReport.class);

    /**
     * Default constructor.
     */
    private PD_TopologyReport() {
    }

    /**
     * Process a TopologyContextReport registered with a group of calculus.
     * @param report the report to process, never null.
     * @param group the group having registered the report, never null
     * @param scenario scenario
     * @param pb problem object
     * @throws Exception issues during processing
     */
    public static void process(TopologyContextReport report, Group group, Scenario scenario, ProblemInterface pb) throws Exception {
        LOG.debug("TopologyContextReport: Managing topology context report for problem group [{}]:\n{}", group.getName(), report);

        // All errors are logged and swallowed, so one bad report never propagates to the caller
        // even though the method declares throws Exception.
        try {
            // Test for eligibility
            if (pb.isEligibleTopologyReport(report, group)) {
                // Finding the eligible RCAs and acting on them are kept separate, so the problem
                // gets exactly one callback for either an empty or a non-empty set.
                Set<Alarm> eligibleRCAs = findEligibleRCAs(report, group, pb);
                processEligibleRCAs(eligibleRCAs, group, pb);
            }
        } catch (Exception e) {
            LOG.error("TopologyContextReport: Error while processing report {} on group [{}]", report.getIdentifier(), group.getName(), e);
        }
    }


    /**
     * Find eligible RCAs among the subRCAs of the reports.
     * @param report report
     * @param group group
     * @param pb problem object
     * @return the set of eligible sub root causes.
     * @throws Exception error when accessing problem entity
     */
    protected static Set<Alarm> findEligibleRCAs(TopologyContextReport report, Group group, ProblemInterface pb) throws Exception {
        Set<Alarm> result = new HashSet<Alarm>();
        // Context items are looked up by the group's problem entity, which this code uses as the
        // source unique id.
        String sourceUniqueId = group.getProblemEntity(); // This is sourceUniqueId
        for (TopologyContextReport.TopologyContextItem topologyContext : report.getContextItems(sourceUniqueId)) {
            Alarm groupPA = group.getProblemAlarm();

            // Search for group Problem Alarm in TopologyReport
            if (topologyContext != null && topologyContext.getRootCauses() != null && topologyContext.getRootCauses().contains(groupPA)
                && pb.isEligibleTopologyReportContext(topologyContext, group)) {
                LOG.debug("TopologyContextReport: Found the Problem Alarm [{}] on entity [{}]", groupPA.getIdentifier(), sourceUniqueId);

                // Search for subRootCause event
                if (topologyContext.getSubRootCauses() != null) {
                    for (Alarm subRCA : topologyContext.getSubRootCauses()) {
                        // The group's own PA is never offered as a reassignment target, even if it
                        // also appears among the sub root causes.
                        if (!StringUtils.equals(groupPA.getIdentifier(), subRCA.getIdentifier())
                            && pb.isEligibleTopologyRootCause(report, subRCA)) {
                            LOG.info("TopologyContextReport: Found an eligible SubRootCause [{}] for reassignment of PA [{}] in group [{}]",
                                     subRCA.getIdentifier(), groupPA.getIdentifier(), group.getName());
                            // A HashSet is used so an alarm found in several contexts is collected
                            // only once.
                            result.add(subRCA);
                        } else {
                            LOG.debug("TopologyContextReport: SubRootCause [{}] is not eligible for reassignment of PA [{}] in group [{}]",
                                      subRCA.getIdentifier(), groupPA.getIdentifier(), group.getName());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Process the set of eligible SubRootCause for a group.
     * @param eligibleRCAs the eligible sub root causes
     * @param group group
     * @param pb problem object
     * @throws Exception error when accessing problem entity
     */
    protected static void processEligibleRCAs(Set<Alarm> eligibleRCAs, Group group, ProblemInterface pb) throws Exception {
        // An empty set still causes a callback, so the problem always gets to react to the report.
        if (eligibleRCAs.isEmpty()) {
            LOG.debug("TopologyContextReport: Cannot find any eligible SubRootCause using report context on entity [{}]", group.getProblemEntity());
            pb.whatToDoWhenTopologyReportFoundNoEligibleRCA(group);
        } else {
            pb.whatToDoWhenTopologyReportFoundEligibleRCAs(group, eligibleRCAs);
        }
    }

}

package com.hp.uca.expert.vp.pd.interfaces;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.report.TopologyContextReport;

import java.util.Set;

/**
 * Hooks used during root cause analysis to filter topology reports, items and candidate root
 * causes, and to act on the outcome.
 */
public interface TopologyReportInterface {
    /**
     * Check if passed TopologyContextReport is eligible to be used during root cause analysis
     *
     * @param topologyReport
     *                  Topology context report to process
     * @param group
     *                  Group on which the report could be used
     * @return  true if you want to use this TopologyReport
     */
    boolean isEligibleTopologyReport(TopologyContextReport topologyReport, Group group);
    /**
     * Check if passed TopologyContextItem is eligible to be used during root cause analysis
     *
     * @param item
     *                  Item to process
     * @param group
     *                  Group on which the report could be used
     * @return  true if you want to use this TopologyReport
     */
    boolean isEligibleTopologyReportContext(TopologyContextReport.TopologyContextItem item, Group group);

    /**
     * Check if passed alarm is considered as a possible root cause
     *
     * @param topologyReport
     *                  Topology report used to build root cause
     * @param rootCauseAlarm
     *                  Possible root cause alarm
     * @return  true if rootCauseAlarm is a possible root cause
     */
    boolean isEligibleTopologyRootCause(TopologyContextReport topologyReport, Alarm rootCauseAlarm);

    /**
     * Do something when none of TopologyContextReport has been used during root cause analysis
     *
     * @param group group to analyse
     * @throws Exception if an error occurs
     */
    void whatToDoWhenTopologyReportFoundNoEligibleRCA(Group group) throws Exception;
    
    /**
     * Do something when TopologyContextReport triggered identified some root cause alarms
     * @param group group to analyse
     * @param rootCauseCandidates possible root causes
     * @throws Exception if an error occurs
     */
    void whatToDoWhenTopologyReportFoundEligibleRCAs(Group group, Set<Alarm> rootCauseCandidates) throws Exception;
}

package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.topology.query.result.DbRecord;
import com.hp.uca.expert.vp.pd.core.ProblemContext;

import java.util.Collections;
import java.util.List;

/**
 * Topology look-ups for problem entities.
 */
public final class PD_Service_Topology {

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_Topology() {
    }

    /**
     * @return the topology records of the source unique id of the event, empty when none.
     */
    public static List<DbRecord> getDbRecords(ProblemContext problemContext, Event event, String sourceDbUniqueIdReference) {
        List<DbRecord> records = problemContext.getProblem().getScenario().getTopologyRecords().get(sourceDbUniqueIdReference);
        // An unknown id gives an immutable empty list: callers can iterate without a null check
        // but must not add to it.
        return records != null ? records : Collections.<DbRecord>emptyList();
    }
}

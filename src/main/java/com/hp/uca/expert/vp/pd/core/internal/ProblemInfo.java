package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.expert.topology.query.result.DbRecord;
import com.hp.uca.expert.vp.pd.core.ProblemContext;

/**
 * What an event means for one problem: its problem entity, its problem key and, when the entity
 * comes from the topology, the record it was read from.
 */
public class ProblemInfo {

    private final ProblemContext problemContext;

    private final String problemEntity;

    private final String problemKey;

    /**
     * Null when the entity was computed by the problem rather than read from the topology.
     */
    private final DbRecord dbRecord;

    /**
     * Problem info of an entity computed by the problem.
     */
    public ProblemInfo(ProblemContext problemContext, String problemEntity, String problemKey) {
        this(problemContext, problemEntity, problemKey, null);
    }

    /**
     * Problem info of an entity read from a topology record.
     */
    public ProblemInfo(ProblemContext problemContext, String problemEntity, String problemKey, DbRecord dbRecord) {
        this.problemContext = problemContext;
        this.problemEntity = problemEntity;
        this.problemKey = problemKey;
        this.dbRecord = dbRecord;
    }

    public String getProblemEntity() {
        return problemEntity;
    }

    /**
     * @return the key of the groups of this problem and key.
     */
    public String getFullProblemKey() {
        // Built through PD_Recognition.buildFullProblemKey so it matches the keys used for groups,
        // for example "P#k".
        return PD_Recognition.buildFullProblemKey(problemContext.getName(), problemKey);
    }

    /**
     * @return the group name, "&lt;p&gt;problem&lt;/p&gt;&lt;e&gt;entity&lt;/e&gt;", as PD_Process reads it back
     *         from a problem alarm.
     */
    public String getGroupName() {
        // Problem "P1" with entity "E1" gives "<p>P1</p><e>E1</e>". ProblemDetection.onNewAlarm
        // extracts the problem and entity between these tags, so the layout must stay the same.
        return "<p>" + problemContext.getName() + "</p><e>" + problemEntity + "</e>";
    }

    @Override
    public String toString() {
        // "@" and the record reference are appended only when a topology record is present.
        return getFullProblemKey() + (dbRecord == null ? "" : "@" + dbRecord.getDbUniqueIdReference());
    }
}

package com.hp.uca.expert.vp.pd.config;

/**
 * Grouping policy of one problem.
 */
public class ProblemPolicy {

    private boolean sameGroupForAllProblemEntities = false;

    private boolean groupTickFlagAware = false;

    /**
     * This is the only flag here that defaults to true and the only one with a setter. The other
     * two always report false.
     */
    private boolean problemAlarmAbleToCreateGroup = true;

    /**
     * Final and created with the policy. The problem alarm policy is read through
     * getProblemAlarm() and is never replaced.
     */
    private final ProblemAlarmPolicy problemAlarm = new ProblemAlarmPolicy();

    /**
     * @return true if all the problem entities of a trigger share one group (default false).
     */
    public boolean isSameGroupForAllProblemEntities() {
        return sameGroupForAllProblemEntities;
    }

    /**
     * @return the tick-flag awareness given to new groups (default false).
     */
    public boolean isGroupTickFlagAware() {
        return groupTickFlagAware;
    }

    /**
     * @return true if a problem alarm that comes back with no group left opens a new one (default
     *         true).
     */
    public boolean isProblemAlarmAbleToCreateGroup() {
        return problemAlarmAbleToCreateGroup;
    }

    /**
     * Sets the value of the matching getter.
     */
    public void setProblemAlarmAbleToCreateGroup(boolean problemAlarmAbleToCreateGroup) {
        this.problemAlarmAbleToCreateGroup = problemAlarmAbleToCreateGroup;
    }

    /**
     * @return the policy of the problem alarm.
     */
    public ProblemAlarmPolicy getProblemAlarm() {
        return problemAlarm;
    }
}

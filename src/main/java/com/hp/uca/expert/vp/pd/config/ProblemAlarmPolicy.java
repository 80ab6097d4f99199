package com.hp.uca.expert.vp.pd.config;

/**
 * Policy of a problem's problem alarm.
 */
public class ProblemAlarmPolicy {

    /**
     * This class has no setter for this flag, so its getter returns the default false.
     */
    private boolean problemAlarmCanTriggerAnotherGroupForSameProblem = false;

    /**
     * @return true if a problem alarm may also trigger another group of its own problem (default
     *         false).
     */
    public boolean isProblemAlarmCanTriggerAnotherGroupForSameProblem() {
        return problemAlarmCanTriggerAnotherGroupForSameProblem;
    }
}

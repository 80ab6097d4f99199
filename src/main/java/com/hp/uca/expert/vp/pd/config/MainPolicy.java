package com.hp.uca.expert.vp.pd.config;

/**
 * General behaviour of the scenario's problems: priority sorting, one problem alarm per family,
 * and the visibility of candidates.
 */
public class MainPolicy {

    /**
     * Both flags are off unless set through their setters.
     */
    private boolean enablePrioritySort = false;

    private boolean onlyOnePbAlarmPerProblemFamily = false;

    /**
     * Final and created with the policy. Callers change candidate visibility through the object
     * that getCandidateVisibility() returns; it can never be replaced.
     */
    private final CandidateVisibility candidateVisibility = new CandidateVisibility();

    /**
     * @return true if groups are sorted by priority (default false).
     */
    public boolean isEnablePrioritySort() {
        return enablePrioritySort;
    }

    /**
     * Sets the value of the matching getter.
     */
    public void setEnablePrioritySort(boolean enablePrioritySort) {
        this.enablePrioritySort = enablePrioritySort;
    }

    /**
     * @return true if only the master group of a problem family keeps a problem alarm (default
     *         false).
     */
    public boolean isOnlyOnePbAlarmPerProblemFamily() {
        return onlyOnePbAlarmPerProblemFamily;
    }

    /**
     * Sets the value of the matching getter.
     */
    public void setOnlyOnePbAlarmPerProblemFamily(boolean onlyOnePbAlarmPerProblemFamily) {
        this.onlyOnePbAlarmPerProblemFamily = onlyOnePbAlarmPerProblemFamily;
    }

    /**
     * @return how candidates are shown.
     */
    public CandidateVisibility getCandidateVisibility() {
        return candidateVisibility;
    }
}

package com.hp.uca.expert.vp.pd.config;

/**
 * How candidate alarms are shown to the operator.
 */
public class CandidateVisibility {

    /**
     * Off unless set. The only instance is the one MainPolicy creates and hands out.
     */
    private boolean markCandidate = false;

    /**
     * @return true if candidate alarms are marked for a while (default false).
     */
    public boolean isMarkCandidate() {
        return markCandidate;
    }

    /**
     * Sets the value of the matching getter.
     */
    public void setMarkCandidate(boolean markCandidate) {
        this.markCandidate = markCandidate;
    }
}

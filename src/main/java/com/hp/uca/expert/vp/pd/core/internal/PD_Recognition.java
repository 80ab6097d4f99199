package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recognition rules shared by alarms and events: the time window and the full problem key.
 */
public final class PD_Recognition {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Recognition.class);

    /**
     * Default constructor.
     */
    private PD_Recognition() {
    }

    /**
     * Check if the event time is inside the time window of the group: from TimeWindow.Before
     * before the group reference time to TimeWindow.After after it. A missing bound is no limit.
     *
     * @param event
     *            the alarm or event.
     * @param group
     *            the group.
     * @return true if the event is inside the time window.
     */
    static boolean isMatchingTimeWindow(Event event, Group group) {
        // The bounds come from the problem evaluated on the group trigger, not on the event being
        // tested.
        ProblemInterface problem = ((ProblemContext) group.getProblemContext()).getProblem();
        Event trigger = group.getTriggerEvent();
        Long before = problem.getTimeWindowBefore(trigger);
        Long after = problem.getTimeWindowAfter(trigger);
        long time = event.getTimeInMilliseconds();
        long ref = group.getRefTimeMillisecond();

        // Both bounds are inclusive. With ref 10000, before 2000 and after 3000, times from 8000
        // to 13000 match.
        boolean ret = (before == null || time >= ref - before) && (after == null || time <= ref + after);

        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "isMatchingTimeWindow()", String.format("[%s][%s] %s", event.getIdentifier(), group.getName(), ret));
        }
        return ret;
    }

    /**
     * @return the key that names a problem and one of its problem keys.
     */
    static String buildFullProblemKey(String problemName, String problemKey) {
        // Problem "P" with key "k" gives "P#k". ProblemInfo.getFullProblemKey builds keys through
        // this method, so group lookups depend on this exact form.
        return problemName + "#" + problemKey;
    }
}

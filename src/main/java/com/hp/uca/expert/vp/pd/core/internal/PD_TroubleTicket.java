package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_TroubleTicket;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic trouble ticket creation requests.
 */
public final class PD_TroubleTicket {

    private static final Logger LOG = LoggerFactory.getLogger(PD_TroubleTicket.class);

    /**
     * Default constructor.
     */
    private PD_TroubleTicket() {
    }

    /**
     * Record the time of the request on the group and schedule a check of the group once the
     * trouble ticket delay is over.
     *
     * @param problemContext
     *            the problem of the group.
     * @param group
     *            the group.
     */
    static void requestForTroubleTicketCreation(ProblemContext problemContext, Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "requestForTroubleTicketCreation()", group.getName());
        }
        final ProblemInterface pb = problemContext.getProblem();
        final Event trigger = group.getTriggerEvent();
        // The request time is set before the delay is computed and before the watchdog item is
        // created, so it stays recorded even when creation fails.
        group.setTroubleTicketCreationRequestTime(System.currentTimeMillis());

        Long delay = pb.computeDelayForTroubleTicketCreation(trigger, group);
        // A null delay from the problem falls back to
        // PD_Service_TroubleTicket.computeDelayFromPAForTT.
        if (delay == null) {
            delay = PD_Service_TroubleTicket.computeDelayFromPAForTT(trigger, pb);
        }
        try {
            ScenarioThreadLocal.getScenario().createWatchdogItem(delay, group, false, "TroubleTicket creation delay for group " + group.getName(), true);
        }
        catch (WatchdogItemException e) {
            // A failed watchdog creation is only logged. The request time stays set and no check
            // is scheduled for this delay.
            if (LOG.isWarnEnabled()) {
                LOG.warn(e.getMessage());
            }
        }
    }
}

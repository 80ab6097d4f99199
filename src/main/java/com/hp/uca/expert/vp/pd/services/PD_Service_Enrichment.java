package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.util.TagChecker;
import com.hp.uca.expert.vp.pd.core.ProblemContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that an event carries the information a problem needs.
 */
public final class PD_Service_Enrichment {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_Enrichment.class);

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_Enrichment() {
    }

    /**
     * An event misses information for a problem when one of the fields its problem entity is built
     * from (ProblemEntity.Fields tag, comma separated) is still empty on the event.
     *
     * @param event
     *            the alarm or event.
     * @param problemName
     *            the problem.
     * @return true if the event cannot be analysed for the problem yet.
     */
    public static boolean isEventMissingInformation(Event event, String problemName) {
        // The cast and look-up assume problemName is a key of the scenario's problems map; an
        // unknown name gives null and a NullPointerException on the next line.
        final ProblemContext problemContext = (ProblemContext) ScenarioThreadLocal.getScenario().getProblems().getMap().get(problemName);
        final String fields = problemContext.getProblem().getProblemEntityFields(event);
        boolean ret = false;
        // With no field list the event is never missing information.
        if (!TagChecker.isEmpty(fields)) {
            for (String field : fields.split(",")) {
                // The |= keeps testing every field, and one empty field is enough to make the
                // result true. For example "originatingManagedEntity, probableCause" is trimmed
                // into two fields, both checked.
                ret |= TagChecker.isEmpty(MapperUtils.doMapping(event, null, field.trim()));
            }
        }
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "isEventMissingInformation()", String.format("[%s][%s] %s", event.getIdentifier(), problemName, ret));
        }
        return ret;
    }
}

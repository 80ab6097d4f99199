package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.topology.query.result.DbRecord;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.services.PD_Service_Topology;
import com.hp.uca.expert.vp.pd.services.PD_Service_Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event management.
 * This class contains internal methods for event matching.
 */
public final class PD_EventRecognition {

    private static final Logger LOG = LoggerFactory.getLogger(PD_EventRecognition.class);

    /**
     * Default constructor.
     */
    private PD_EventRecognition() {
    }

    /**
     * Compute if event has already been used as a TriggerEvent for the group.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group object.
     * 
     * @return true if event has already been used as a TriggerEvent for the group; false otherwise.
     */
    protected static boolean isSetAsTriggerEvent(final Event event, final Group group) {
        boolean isSetAs = false;
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isSetAsTriggerEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        // The scenario comes from the current thread, so these helpers only work on a thread where
        // ScenarioThreadLocal has been set.
        final Scenario scenario = ScenarioThreadLocal.getScenario();
        final EventQualifier qualifier = scenario.getGroups().getSetAs(group, event);

        // Only an exact TriggerEvent qualifier counts; events recorded with any other role for
        // this group return false.
        if (qualifier == EventQualifier.TriggerEvent) {
            isSetAs = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isSetAsTriggerEvent()", String.valueOf(isSetAs));
        }
        return isSetAs;
    }

    /**
     * Compute if event has already been used as a CandidateEvent for the group.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group object.
     * 
     * @return true if event has already been used as a CandidateEvent for the group; false otherwise.
     */
    protected static boolean isSetAsCandidateEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isSetAsCandidateEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isSetAs = false;
        final EventQualifier qualifier = scenario.getGroups().getSetAs(group, event);

        if (qualifier == EventQualifier.CandidateEvent) {
            isSetAs = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isSetAsCandidateEvent()", String.valueOf(isSetAs));
        }
        return isSetAs;
    }

    /**
     * Compute if event has already been used as a SubEvent for the group.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group object.
     * 
     * @return true if event has already been used as a SubEvent for the group; false otherwise.
     */
    public static boolean isSetAsSubEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isSetAsSubEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isSetAs = false;
        final EventQualifier qualifier = scenario.getGroups().getSetAs(group, event);

        if (qualifier == EventQualifier.SubEvent) {
            isSetAs = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isSetAsSubEvent()", String.valueOf(isSetAs));
        }
        return isSetAs;
    }

    /**
     * Compute if event has already been used as a InheritedEvent for the group.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group object.
     * 
     * @return true if event has already been used as a InheritedEvent for the group; false otherwise.
     */
    public static boolean isSetAsInheritedEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isSetAsInheritedEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isSetAs = false;
        final EventQualifier qualifier = scenario.getGroups().getSetAs(group, event);

        if (qualifier == EventQualifier.InheritedEvent) {
            isSetAs = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isSetAsInheritedEvent()", String.valueOf(isSetAs));
        }
        return isSetAs;
    }

    /**
     * Compute if event has not yet been used as anything for the group.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group object.
     * 
     * @return true if event has not yet been used as anything for the group; false otherwise.
     */
    protected static boolean isNotYetSetAs(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isNotYetSetAs()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isSetAs = false;
        final EventQualifier qualifier = scenario.getGroups().getSetAs(group, event);
        // Both NoEvent and UnknownEvent mean the event has no role in this group yet; any other
        // qualifier counts as already used.
        if (qualifier == EventQualifier.NoEvent || qualifier == EventQualifier.UnknownEvent) {
            isSetAs = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isNotYetSetAs()", String.valueOf(isSetAs));
        }
        return isSetAs;
    }

    /**
     * Set event as a TriggerEvent for the group.
     * 
     * @param event
     *            The event object to be added.
     * @param group
     *            The group object.
     */
    protected static void setAsTriggerEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setAsTriggerEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        // Only the qualifier is recorded here; unlike the SubEvent, InheritedEvent and Candidate
        // setters, the event is not added to the group through addEventInGroup.
        scenario.getGroups().setSetAs(group, event, EventQualifier.TriggerEvent);

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setAsTriggerEvent()");
        }
    }

    /**
     * Set event as a SubEvent for the group.
     * 
     * @param event
     *            The event object to be added.
     * @param group
     *            The group object.
     */
    protected static void setAsSubEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setAsSubEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        // The event is added to the group before its qualifier is recorded; these two steps always
        // run together.
        scenario.getGroups().addEventInGroup(event, group);
        scenario.getGroups().setSetAs(group, event, EventQualifier.SubEvent);

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setAsSubEvent()");
        }
    }

    /**
     * Set event as a InheritedEvent for the group.
     * 
     * @param event
     *            The event object to be added.
     * @param group
     *            The group object.
     */
    protected static void setAsInheritedEvent(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setAsInheritedEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        scenario.getGroups().addEventInGroup(event, group);
        scenario.getGroups().setSetAs(group, event, EventQualifier.InheritedEvent);

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setAsInheritedEvent()");
        }
    }

    /**
     * Set the event as a candidate for the group.
     * 
     * @param event
     *            The event object.
     * 
     * @param group
     *            The group object.
     */
    public static void setAsCandidate(final Event event, final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "setAsCandidate()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        scenario.getGroups().addEventInGroup(event, group);
        scenario.getGroups().setSetAs(group, event, EventQualifier.CandidateEvent);

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "setAsCandidate()");
        }
    }

    /**
     * Check if the event is a TriggerEvent.
     * 
     * This functions calls the following functions:
     * -# Problem::isMatchingTriggerEventCriteria
     * 
     * @param event
     *            the event.
     * @param problemContext
     *            the problem context.
     * 
     * @return true if the event is a TriggerEvent, false otherwise.
     * 
     * @throws Exception
     *             if a functional error occurs.
     */
    public static boolean isMatchingTriggerEvent(final Event event, final ProblemContext problemContext)
            throws Exception {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isMatchingTriggerEvent()",
                    String.format(" [%s][%s] ", event.getIdentifier(), problemContext.getName()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isMatching = false;
        // The result is cached per problem and event: TriggerEvent is a cached match, NoEvent a
        // cached miss, and anything else means no cached answer yet.
        switch (scenario.getGroups().isProblemMatching(problemContext, event, EventQualifier.TriggerEvent)) {
            case TriggerEvent: {
                isMatching = true;
                break;
            }
            case NoEvent: {
                isMatching = false;
                break;
            }
            default: {
                // The problem's criteria run only if the event passed a filter tagged TriggerEvent
                // for this problem; with no such tag the result stays false.
                final Set<String> tags = event.getPassingFiltersTags().get(problemContext.getName());
                if (tags != null && tags.contains(EventQualifier.TriggerEvent.toString())) {
                    isMatching = problemContext.getProblem().isMatchingTriggerEventCriteria(event);
                }

                // Misses are cached as well as matches, so later calls for the same event and
                // problem skip the criteria check.
                scenario.getGroups().setProblemMatching(problemContext, event, EventQualifier.TriggerEvent,
                        Boolean.valueOf(isMatching));
                break;
            }
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingTriggerEvent()", String.valueOf(isMatching));
        }
        return isMatching;
    }

    /**
     * Check if the event is a CandidateEvent.
     * 
     * This functions calls the following functions:
     * -# Problem::isMatchingCandidateEventCriteria
     * 
     * @param event
     *            The event object.
     * @param problemContext
     *            The problem context.
     * 
     * @return true if the event is a candidate, false otherwise.
     * 
     * @throws Exception
     *             when a functionnal exception occured.
     */
    protected static boolean isMatchingCandidateEvent(final Event event, final ProblemContext problemContext)
            throws Exception {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isMatchingCandidateEvent()",
                    String.format(" [%s][%s] ", event.getIdentifier(), problemContext.getName()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isMatching = false;
        // Uses the same cache as the trigger check, but there is no filter-tag precondition, so
        // the candidate criteria run on every cache miss.
        switch (scenario.getGroups().isProblemMatching(problemContext, event, EventQualifier.CandidateEvent)) {
            case NoEvent: {
                isMatching = false;
                break;
            }
            case CandidateEvent: {
                isMatching = true;
                break;
            }
            default: {
                isMatching = problemContext.getProblem().isMatchingCandidateEventCriteria(event);
                scenario.getGroups().setProblemMatching(problemContext, event, EventQualifier.CandidateEvent,
                        Boolean.valueOf(isMatching));
                break;
            }
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingCandidateEvent()", String.valueOf(isMatching));
        }

        return isMatching;
    }

    /**
     * Check if the event is a SubEvent.
     * 
     * This functions calls the following functions:
     * -# Problem::compareProblemEntities.
     * -# Problem::isMatchingSubEventCriteria.
     *  
     * @param event
     *            The event object.
     * @param group
     *            The group.
     * 
     * @return true if the event is a SubEvent for the group.
     * 
     * @throws Exception
     *             when a functionnal exception occurs.
     */
    protected static boolean isMatchingSubEvent(final Event event, final Group group) throws Exception {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isMatchingSubEvent()",
                    String.format(" [%s][%s][%s] ", event.getIdentifier(), group.getName(), group.hashCode()));
        }

        final Scenario scenario = ScenarioThreadLocal.getScenario();
        boolean isMatching = false;
        // This cache is kept per group, not per problem, because the SubEvent result depends on
        // the group's own entities.
        switch (scenario.getGroups().isGroupMatching(group, event, EventQualifier.SubEvent)) {
            case NoEvent: {
                isMatching = false;
                break;
            }
            case SubEvent: {
                isMatching = true;
                break;
            }
            default: {
                // The problem name is the key into the event's passing-filter tags.
                final String problemName = group.getProblemContext().getName();
                final Set<String> tags = event.getPassingFiltersTags().get(problemName);
                if (tags != null && tags.contains(EventQualifier.SubEvent.toString())) {
                    // Entity comparison is done first, and the SubEvent criteria run only when the
                    // event's entities match the group; this cast requires the group's problem to
                    // be a ProblemDefault.
                    if (((ProblemDefault) ((ProblemContext) group.getProblemContext()).getProblem())
                            .compareProblemEntities(event, group)) {
                        isMatching = ((ProblemContext) group.getProblemContext()).getProblem()
                                .isMatchingSubEventCriteria(event, group);
                    }
                }
                scenario.getGroups().setGroupMatching(group, event, EventQualifier.SubEvent,
                        Boolean.valueOf(isMatching));
                break;
            }
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingSubEvent()", String.format(" [%s][%s] ", String.valueOf(isMatching),
                    event.getIdentifier()));
        }
        return isMatching;
    }

    /**
     * Check if the event is a SubEvent that can be attached to a group.
     * 
     * This functions calls the following functions:
     * -# PD_EventRecognition::isMatchingSubEvent.
     * -# PD_Recognition::isMatchingTimeWindow.
     * 
     * @param event
     *            The event object.
     * @param group
     *            The group.
     * 
     * @return true if the event is a SubEvent for the group and can be attached to a group.
     * 
     * @throws Exception
     *             when a functional exception is occurred.
     */
    protected static boolean isMatchingSubEventButNotYetAttached(final Event event, final Group group)
            throws Exception {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isMatchingSubEventButNotYetAttached()",
                    String.format(" [%s][%s] ", event.getIdentifier(), group.getName()));
        }

        // Not yet attached as TriggerEvent or SubEvent, but matching the SubEvent criteria and the time window
        boolean ret = false;
        // The checks short-circuit from cheapest to costliest, so the criteria and time window are
        // skipped for events already attached as Trigger or SubEvent.
        if (!isSetAsTriggerEvent(event, group) && !isSetAsSubEvent(event, group)
                && PD_EventRecognition.isMatchingSubEvent(event, group)
                && PD_Recognition.isMatchingTimeWindow(event, group)) {
            ret = true;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isMatchingSubEventButNotYetAttached()", String.valueOf(ret));
        }
        return ret;
    }

    /**
     * Compute all problem infos that are linked to an event.
     * 
     * -# If already computed, they are retrieved from the event local variable.
     * -# If ProblemDefault::isAllowingDbAccess accepts it, the problem infos are computed
     * from the DB records found for the event.
     * -# Otherwise, or if nothing was found in DB, they are computed from Problem::computeProblemEntity.
     * 
     * @param problemContext
     *            the context of the problem.
     * @param event
     *            the event use in the Problem.computeProblemEntity method.
     *            
     * @return The List of problem infos. 
     *      
     * @throws Exception
     *             when error occurs.
     */
    public static List<ProblemInfo> computeProblemInfos(final ProblemContext problemContext, final Event event)
            throws Exception {

        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "computeProblemInfos()",
                    String
                            .format("[%s][%s]",
                                    problemContext.getName(),
                                    event.getIdentifier()));
        }

        // A non-null stored list, even an empty one, is returned as it is, so the DB and
        // computeProblemEntity work runs at most once for each problem and event.
        List<ProblemInfo> problemInfos = PD_Service_Util.retrieveProblemInfosFromEventLocalVariable(
                problemContext, event);

        if (problemInfos == null) {

            // Try to compute the problem infos with data from DB
            if (problemContext.getProblem().isAllowingDbAccess(event)) {

                problemInfos = new ArrayList<ProblemInfo>();

                final String sourceDbUniqueIdReference = PD_Service_Util.retrieveGeneralBehaviorDefault(
                        problemContext.getProblem().getScenario()).computeSourceUniqueId(event);

                // Without a usable source id the DB lookup is skipped, so the list stays empty and
                // the code falls through to computeProblemEntity.
                if (sourceDbUniqueIdReference != null && !sourceDbUniqueIdReference.isEmpty()) {
                    // Search for problem entity (DbRecords) in Db
                    final List<DbRecord> dbRecords = PD_Service_Topology.getDbRecords(problemContext, event,
                            sourceDbUniqueIdReference);

                    if (dbRecords != null && !dbRecords.isEmpty()) {
                        for (DbRecord dbRecord : dbRecords) {
                            // Check for null dbUniqueId ... well it should not be null.. but you never know
                            if (dbRecord.getDbUniqueIdReference() != null && !dbRecord.getDbUniqueIdReference().isEmpty()) {

                                // Entities are lower-cased so that DB-derived and computed
                                // entities compare the same, whatever their case, e.g. "NE-01"
                                // becomes "ne-01".
                                final String problemEntity = dbRecord
                                        .getDbUniqueIdReference().toLowerCase();

                                // compute problem info
                                final ProblemInfo problemInfo = new ProblemInfo(problemContext, problemEntity,
                                        problemContext.getProblem().computeProblemKey(event, problemEntity), dbRecord);

                                problemInfos.add(problemInfo);
                            }
                        }
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                "Cannot computeProblemInfos() of Problem[{}] cuz sourceDbUniqueId is not valid: [{}]",
                                problemContext.getName(),
                                sourceDbUniqueIdReference);
                    }
                }

                if (problemInfos.isEmpty()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Falling back to standard computeProblemEntity()");
                    }
                    // An empty DB result is reset to null so the block below runs
                    // computeProblemEntity as the fallback.
                    problemInfos = null;
                }
            }

            if (problemInfos == null) {
                // No entities found in the Db => Problem entities not in DB or not found in DB
                // So call Problem.computeProblemEntity()
                problemInfos = new ArrayList<ProblemInfo>();

                final List<String> problemEntities = problemContext.getProblem().computeProblemEntity(event);
                String problemEntity = null;

                if (problemEntities != null) {
                    if (!problemEntities.isEmpty()) {
                        for (String pbEntity : problemEntities) {
                            if (pbEntity == null) {
                                // A null entry is a contract breach by the problem and aborts the
                                // whole computation; nothing is stored for the event.
                                throw new Exception(
                                        String
                                                .format("The problemEntity returned by method computeProblemInfos() of Problem[%s] is null",
                                                        problemContext.getName()));
                            } else if (pbEntity.isEmpty()) {
                                // An empty entity is skipped with an info message instead of
                                // failing.
                                if (LOG.isInfoEnabled()) {
                                    LOG.info(String
                                            .format("The problemEntity returned by method computeProblemInfos() of Problem[%s] is emtpy then is ignored",
                                                    problemContext.getName()));
                                }
                            } else {
                                problemEntity = pbEntity.toLowerCase();

                                // compute problem info
                                final ProblemInfo problemInfo = new ProblemInfo(problemContext, problemEntity,
                                        problemContext.getProblem().computeProblemKey(event, problemEntity));

                                problemInfos.add(problemInfo);
                            }
                        }
                    } else {
                        // A null or empty entity list gives an empty list, which is still stored,
                        // so later calls do not ask the problem again.
                        problemInfos = new ArrayList<ProblemInfo>(1);
                    }
                } else {
                    problemInfos = new ArrayList<ProblemInfo>(1);
                }
            }

            // The list is stored even when empty, which stops later calls from recomputing it.
            PD_Service_Util.storeProblemInfosInEventLocalVariable(problemContext, event, problemInfos);
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "computeProblemInfos()", problemInfos.toString());
        }
        return problemInfos;
    }
}

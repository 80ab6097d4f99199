/*
 * Implements every ProblemInterface decision with tag-driven defaults, so a problem can be
 * declared by a name and a tag map alone, or subclassed. Each tag getter asks getTagValue, which
 * prefers the parameter map of the filter the event passed for this problem and otherwise uses the
 * problem's own tags. It then converts the raw text with one of four helpers chosen by return
 * type. Actions are chosen by alarm source identifier from three maps with a "default" fallback,
 * and entities come from mappers, fields or the source identifier. Creation and clearance
 * decisions are delegated to PD_Service_ProblemAlarm, and most attach hooks are empty. Nothing is
 * cached: tags are reread on every call, and the scenario is read from the thread-local each time.
 */
package com.hp.uca.expert.vp.pd.core;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.event.Filterable;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.interfaces.SupportedActions;
import com.hp.uca.expert.vp.common.interfaces.SupportedTroubleTicketActions;
import com.hp.uca.expert.vp.pd.config.ProblemPolicy;
import com.hp.uca.expert.vp.pd.core.internal.PD_EventRecognition;
import com.hp.uca.expert.vp.pd.core.internal.PD_TopologyReport;
import com.hp.uca.expert.vp.pd.core.internal.ProblemInfo;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.vp.pd.services.PD_Service_TopologyReport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A problem usable as it is, and the base class of problem authors' problems.
 * <p>
 * Tags are read per Filterable: the value is taken from the parameters of the filter through
 * which the alarm or event passed for this problem ({@code getPassingFiltersParams().get(problem
 * name)}, a map of tag name to value); when that map has no such tag, or when there is no event,
 * the problem's own default tags ({@link #getTags()}) are used. The raw text is then converted by
 * the {@code get…TagOrParamTagValue} helpers: blank is unset (null, or false for booleans),
 * numbers and delays (in milliseconds) are parsed after trimming. Tag names follow the getter
 * names with a dot between the words, e.g. {@code "Group.EndOfGrowth.ProblemAlarm.Terminated"}.
 */
public class ProblemDefault implements ProblemInterface {

    /**
     * Used only to warn when an integer or delay tag cannot be parsed.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProblemDefault.class);

    /**
     * CREATION_MANDATORY_ALARM_ID, CREATION_OTHER_ATTRIBUTES and CREATION_PROBLEM_ENTITY are also
     * returned by the get…Tag methods, so callers name the same tags these getters read.
     */
    private static final String CREATION_DELAY = "Creation.Delay";
    private static final String CREATION_MANDATORY_ALARM_ID = "Creation.MandatoryAlarmId";
    private static final String CREATION_OTHER_ATTRIBUTES = "Creation.OtherAttributes";
    private static final String CREATION_PROBLEM_ENTITY = "Creation.ProblemEntity";
    private static final String PROBLEM_ALARM_CREATION = "ProblemAlarm.Creation";
    private static final String PROBLEM_PRIORITY = "Problem.Priority";
    private static final String PROBLEM_ALARM_TT_MIN_SEVERITY = "ProblemAlarm.TroubleTicket.MinSeverity";

    /**
     * Built in the constructor around this instance, so getProblemContext().getProblem() returns
     * this problem and getProblemClass reports a subclass's own class.
     */
    private final ProblemContext problemContext;

    /**
     * Insertion-ordered fallback for every tag lookup; edits made through getTags take effect on
     * the next getter call, since no value is cached.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();

    /**
     * This and the next two maps are keyed by alarm source identifier; pick uses the "default"
     * entry when the alarm's source has none.
     */
    private final Map<String, SupportedActions> supportedActions = new LinkedHashMap<>();

    private final Map<String, SupportedActions> supportedInternalActions = new LinkedHashMap<>();

    private final Map<String, SupportedTroubleTicketActions> supportedTroubleTicketActions = new LinkedHashMap<>();

    /**
     * Grouping policy with its own defaults; unlike the rest of the configuration it is not read
     * from tags.
     */
    private final ProblemPolicy problemPolicy = new ProblemPolicy();

    /**
     * @param name the problem name, the key of the problem in the events' passing filters.
     */
    public ProblemDefault(String name) {
        // The name becomes the context name, the key under which events carry this problem's
        // filter parameters and roles.
        this.problemContext = new ProblemContext(name, this);
    }

    /**
     * @return the problem's own default tags (mutable), used when a filter gives no value.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    /**
     * @return the supported actions for internal problem alarms, keyed by alarm source identifier
     *         ("default" as fallback; mutable).
     */
    public Map<String, SupportedActions> getSupportedInternalActions() {
        return supportedInternalActions;
    }

    /**
     * @param trigger the trigger of the group.
     * @param group the group of the internal problem alarm.
     * @return the delay in milliseconds before an internal problem alarm is converted to public:
     *         the ProblemAlarm.ConversionFromInternal.Delay tag, or null.
     */
    public Long computeDelayForInternalProblemAlarmConversion(Event trigger, Group group) {
        // The trigger is the only tag source, so a ConversionFromInternal.Delay parameter on the
        // trigger's filter overrides the problem's own tag, and the group is not consulted; the
        // result is null when unset, blank or not a number.
        return getProblemAlarmConversionFromInternalDelay(trigger);
    }

    /**
     * @param event an event of the problem.
     * @param group a group of the problem.
     * @return true if one of the problem entities of the event is the group's.
     * @throws Exception if the entities of the event cannot be computed.
     */
    public boolean compareProblemEntities(Event event, Group group) throws Exception {
        // Each problem entity of the event is compared with the group's, and the first equal one
        // answers true; a group with no entity, or an event yielding no entity, gives false.
        for (ProblemInfo info : PD_EventRecognition.computeProblemInfos(getProblemContext(), event)) {
            if (group.getProblemEntity() != null && group.getProblemEntity().equals(info.getProblemEntity())) {
                return true;
            }
        }
        return false;
    }

    // ProblemInterface

    @Override
    public Scenario getScenario() {
        // Read on each call from the calling thread's thread-local, so it returns whatever
        // scenario that thread last set.
        return ScenarioThreadLocal.getScenario();
    }

    @Override
    public ProblemContext getProblemContext() {
        return problemContext;
    }

    @Override
    public String getContextName() {
        // The constructor's name; getTagValue and isMatchingCandidateEventCriteria use it as the
        // key into the event's passing-filter maps.
        return problemContext.getName();
    }

    @Override
    public ProblemPolicy getProblemPolicy() {
        return problemPolicy;
    }

    @Override
    public Map<String, SupportedActions> getSupportedActions() {
        return supportedActions;
    }

    @Override
    public Map<String, SupportedTroubleTicketActions> getSupportedTroubleTicketActions() {
        return supportedTroubleTicketActions;
    }

    @Override
    public SupportedActions chooseSupportedActions(Alarm alarm, ProblemInterface problem) throws Exception {
        // The choice depends only on the alarm's source identifier; the problem argument is not
        // used, here or in the two methods below.
        return pick(getSupportedActions(), alarm);
    }

    @Override
    public SupportedActions chooseSupportedInternalActions(Alarm alarm, ProblemInterface problem) throws Exception {
        return pick(getSupportedInternalActions(), alarm);
    }

    @Override
    public SupportedTroubleTicketActions chooseSupportedTroubleTicketActions(Alarm alarm, ProblemInterface problem)
            throws Exception {
        return pick(getSupportedTroubleTicketActions(), alarm);
    }

    /** The entry of the alarm's source identifier, else the "default" entry. */
    private static <T> T pick(Map<String, T> map, Alarm alarm) {
        // With {"default": A, "src1": B}, an alarm from "src1" gets B and one from "src2" gets A;
        // without a "default" entry, an unknown source gets null.
        T ret = map.get(alarm.getSourceIdentifier());
        return ret != null ? ret : map.get("default");
    }

    @Override
    public boolean isAllowingDbAccess(Event event) throws Exception {
        // True only when the ProblemEntity.Type tag, trimmed, equals "db" in any case; unset gives
        // false.
        return "db".equalsIgnoreCase(getProblemEntityType(event));
    }

    /**
     * A topology report gives the entities of its contexts; otherwise each mapper of the
     * ProblemEntity.Mappers tag (else of ProblemEntity.Fields), comma separated, gives one entity
     * when its value is not empty; with neither tag, the event's source identifier.
     */
    @Override
    public List<String> computeProblemEntity(Event event) throws Exception {
        // Topology reports take their entities from the report itself and skip the tags.
        if (event instanceof TopologyContextReport) {
            return PD_Service_TopologyReport.computeProblemEntity((TopologyContextReport) event);
        }
        List<String> ret = new ArrayList<>();
        // ProblemEntity.Mappers wins; ProblemEntity.Fields is read only when Mappers is unset or
        // blank, and is then handled the same way.
        String mappers = getProblemEntityMappers(event);
        if (mappers == null) {
            mappers = getProblemEntityFields(event);
        }
        if (mappers != null) {
            // With Mappers " me , , pc" the split gives " me ", " " and " pc": the blank one is
            // skipped, the others are trimmed and mapped, and null or empty results are dropped.
            // The list can therefore end up empty, and a set tag never falls back to the source
            // identifier.
            for (String mapper : mappers.split(",")) {
                String value = mapper.isBlank() ? null : MapperUtils.doMapping(event, null, mapper.trim());
                if (value != null && !value.isEmpty()) {
                    ret.add(value);
                }
            }
        } else if (event.getSourceIdentifier() != null) {
            // With neither tag set and no source identifier, the list stays empty.
            ret.add(event.getSourceIdentifier());
        }
        return ret;
    }

    @Override
    public String computeProblemKey(Event event, String problemEntity) throws Exception {
        // The key equals the entity, so equal entities share one key.
        return problemEntity;
    }

    @Override
    public long computeGroupPriority(Event trigger) {
        // Both calls read the same tag, the first through the trigger's filter parameters and the
        // second through the own tags only. For example, parameter "x" with own tag "3" gives null
        // and a warning, then 3; with nothing parsable the result is 0.
        Integer priority = getProblemPriority(trigger);
        return priority != null ? priority : getProblemPriority();
    }

    @Override
    public boolean isMatchingTriggerEventCriteria(Event event) throws Exception {
        // Every event qualifies as a trigger.
        return true;
    }

    @Override
    public boolean isMatchingCandidateEventCriteria(Event event) throws Exception {
        // An event is a candidate only when it passed this problem's filter with the role
        // CandidateEvent, as ExampleHost's word "P1:CandidateEvent" gives for problem P1; an event
        // without roles for this problem gives false.
        Set<String> roles = event.getPassingFiltersTags().get(getContextName());
        return roles != null && roles.contains(EventQualifier.CandidateEvent.name());
    }

    @Override
    public boolean isMatchingSubEventCriteria(Event event, Group group) throws Exception {
        // Every event qualifies as a sub-event of any group.
        return true;
    }

    @Override
    public boolean isAllCriteriaForProblemAlarmCreation(Group group) throws Exception {
        // Creation criteria, the reference alarm and clearance are all delegated to
        // PD_Service_ProblemAlarm with this problem passed in.
        return PD_Service_ProblemAlarm.checkCreationCriteria(group, this);
    }

    @Override
    public Long computeDelayForProblemAlarmCreation(Event trigger) {
        // Null whatever the trigger; the Creation.Delay tag is not consulted here.
        return null;
    }

    @Override
    public Long computeDelayForTroubleTicketCreation(Event trigger, Group group) {
        // Likewise null whatever the trigger and group.
        return null;
    }

    @Override
    public Alarm calculateReferenceAlarm(Group group) throws Exception {
        return PD_Service_ProblemAlarm.calculateReferenceAlarm(group, this);
    }

    @Override
    public boolean calculateIfProblemAlarmhasToBeCleared(Group group) throws Exception {
        return PD_Service_ProblemAlarm.calculateIfItHasToBeCleared(group, this);
    }

    /**
     * These three return tag names, not tag values.
     */
    @Override
    public String getCreationMandatoryAlarmIdTag() {
        return CREATION_MANDATORY_ALARM_ID;
    }

    @Override
    public String getCreationOtherAttributesTag() {
        return CREATION_OTHER_ATTRIBUTES;
    }

    @Override
    public String getCreationProblemEntityTag() {
        return CREATION_PROBLEM_ENTITY;
    }

    /**
     * Empty hooks for subclasses to override; among the attach cases, only topology reports are
     * given behaviour by default.
     */
    @Override
    public void whatToDoWhenTriggerEventIsAttachedToGroup(Event event, Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenSubAlarmIsAttachedToGroup(Alarm alarm, Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenSubEventIsAttachedToGroup(Event event, Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenInheritedAlarmIsAttachedToGroup(Alarm alarm, Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenInheritedEventIsAttachedToGroup(Event event, Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenProblemAlarmIsAttachedToGroup(Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenTopologyReportIsAttachedToGroup(TopologyContextReport report, Group group)
            throws Exception {
        // The scenario is taken from the thread-local at call time.
        PD_TopologyReport.process(report, group, getScenario(), this);
    }

    // TopologyReportInterface

    @Override
    public boolean isEligibleTopologyReport(TopologyContextReport topologyReport, Group group) {
        // All three eligibility checks accept everything by default.
        return true;
    }

    @Override
    public boolean isEligibleTopologyReportContext(TopologyContextReport.TopologyContextItem item, Group group) {
        return true;
    }

    @Override
    public boolean isEligibleTopologyRootCause(TopologyContextReport topologyReport, Alarm rootCauseAlarm) {
        return true;
    }

    @Override
    public void whatToDoWhenTopologyReportFoundNoEligibleRCA(Group group) throws Exception {
        // Extension point for problem authors.
    }

    @Override
    public void whatToDoWhenTopologyReportFoundEligibleRCAs(Group group, Set<Alarm> rootCauseCandidates)
            throws Exception {
        // Extension point for problem authors.
    }

    // TagsHolder: lookup and conversion

    @Override
    @Deprecated
    public String getTagValue(Filterable filterable, String tagName) {
        // Only an Event's parameters are consulted; a null or non-Event Filterable, or a parameter
        // entry that is not a map, goes straight to the own tags.
        if (filterable instanceof Event) {
            Object params = ((Event) filterable).getPassingFiltersParams().get(getContextName());
            // containsKey, not a null check: a parameter present with a null value returns null
            // and hides the own tag. For example, params {Creation.Delay=null} with own tag 5000
            // give null, which getCreationDelay turns into 0.
            if (params instanceof Map && ((Map<?, ?>) params).containsKey(tagName)) {
                Object value = ((Map<?, ?>) params).get(tagName);
                // Non-text values are turned into text, so an Integer 2000 becomes "2000" and is
                // parsed again by the converters.
                return value == null ? null : value.toString();
            }
        }
        return getTags().get(tagName);
    }

    @Override
    public String getStringTagOrParamTagValue(String tagValue) {
        // Null, empty or whitespace-only text counts as unset; otherwise surrounding spaces are
        // dropped, so "  abc " gives "abc".
        return StringUtils.isBlank(tagValue) ? null : tagValue.trim();
    }

    @Override
    public Integer getIntegerTagOrParamTagValue(String tagValue) {
        String value = getStringTagOrParamTagValue(tagValue);
        try {
            // " 12 " gives 12; "12.5", "1e3" or a value beyond int range logs a warning and gives
            // null.
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Problem [{}]: ignoring tag value [{}], not an integer", getContextName(), value);
            }
            return null;
        }
    }

    @Override
    public boolean getBooleanTagOrParamTagValue(String tagValue) {
        // This helper does not go through the string helper: only "true" in any case, with or
        // without surrounding spaces, gives true, while null, blank, "yes" or "1" give false.
        return tagValue != null && Boolean.parseBoolean(tagValue.trim());
    }

    @Override
    public Long getDelayTagOrParamTagValue(String tagValue) {
        String value = getStringTagOrParamTagValue(tagValue);
        try {
            // Milliseconds as a long: "5000" gives 5000, "5s" logs a warning and gives null, and
            // negative numbers are accepted as they are.
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Problem [{}]: ignoring tag value [{}], not a delay in milliseconds", getContextName(), value);
            }
            return null;
        }
    }

    // TagsHolder: getters

    @Override
    public String getExcludeFromWMMapper(Filterable f) {
        // Each getter from here on reads its tag afresh through getTagValue and converts it with
        // the helper for its return type. Except where noted below, unset string and number tags
        // give null and unset boolean tags give false.
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.FromWM.Mapper"));
    }

    @Override
    public String getExcludeFromWMMatchMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.FromWM.Match.Mapper"));
    }

    @Override
    public String getExcludeFromWMNoMatchMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.FromWM.NoMatch.Mapper"));
    }

    @Override
    public String getExcludeMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.Mapper"));
    }

    @Override
    public String getExcludeMatchMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.Match.Mapper"));
    }

    @Override
    public String getExcludeNoMatchMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Exclude.NoMatch.Mapper"));
    }

    @Override
    public boolean isRefreshProblemAlarmAdditionalText(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Refresh.ProblemAlarm.AdditionalText"));
    }

    @Override
    public boolean isRefreshProblemAlarmSeverity(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Refresh.ProblemAlarm.Severity"));
    }

    @Override
    public boolean isRefreshProblemAlarmEventTime(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Refresh.ProblemAlarm.EventTime"));
    }

    @Override
    public boolean isRefreshProblemAlarmCustomFields(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Refresh.ProblemAlarm.CustomFields"));
    }

    @Override
    public Long getMaxAgePeriod(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "MaxAge.Period"));
    }

    @Override
    public Long getMaxAgeClearedOrTerminatedAlarms(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "MaxAge.ClearedOrTerminatedAlarms"));
    }

    @Override
    public Long getTimeWindowAfter(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "TimeWindow.After"));
    }

    @Override
    public Long getTimeWindowBefore(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "TimeWindow.Before"));
    }

    @Override
    public Long getTimeWindowLimit(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "TimeWindow.Limit"));
    }

    @Override
    public String getCreationAlarmType(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AlarmType"));
    }

    @Override
    public String getCreationProbableCause(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.ProbableCause"));
    }

    @Override
    public String getCreationEventTime(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.EventTime"));
    }

    @Override
    public String getCreationReferenceAlarm(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.ReferenceAlarm"));
    }

    @Override
    public String getCreationAdditionalText(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AdditionalText"));
    }

    @Override
    public String getCreationAdditionalTextMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AdditionalText.Mapper"));
    }

    @Override
    public String getCreationAdditionalTextValue(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AdditionalText.Value"));
    }

    @Override
    public String getCreationSeverity(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.Severity"));
    }

    @Override
    public String getCreationSeverityMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.Severity.Mapper"));
    }

    @Override
    public Integer getCreationMinNbOfActiveAlarms(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, "Creation.MinNbOfActiveAlarms"));
    }

    @Override
    public Integer getCreationMaxNbOfAllAlarms(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, "Creation.MaxNbOfAllAlarms"));
    }

    @Override
    public Integer getCreationMinNbOfAllAlarms(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, "Creation.MinNbOfAllAlarms"));
    }

    @Override
    public Integer getCreationMinNbOfManagedEntities(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, "Creation.MinNbOfManagedEntities"));
    }

    @Override
    public String getCreationMandatoryAlarms(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.MandatoryAlarms"));
    }

    @Override
    public String getCreationMandatoryAlarmId() {
        // Passes null, so only the problem's own tags count and filter parameters never override
        // this tag.
        return getStringTagOrParamTagValue(getTagValue(null, CREATION_MANDATORY_ALARM_ID));
    }

    @Override
    public String getCreationCriteriaMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.Criteria.Mapper"));
    }

    @Override
    public String getCreationAtLeastOneSAMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AtLeastOneSA.Match"));
    }

    @Override
    public String getCreationAtLeastOneSADoesNotMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AtLeastOneSA.DoesNotMatch"));
    }

    @Override
    public String getCreationAllSAMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AllSA.Match"));
    }

    @Override
    public String getCreationAllSADoNotMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.AllSA.DoNotMatch"));
    }

    /** 0 when unset: PD_Process adds it to the group reference time. */
    @Override
    public Long getCreationDelay() {
        // Passes null, so only the own tags are read.
        return getCreationDelay(null);
    }

    @Override
    public Long getCreationDelay(Filterable f) {
        // Unset, blank or unparsable values give 0 rather than null; for example, "abc" logs a
        // warning and gives 0.
        return Objects.requireNonNullElse(getDelayTagOrParamTagValue(getTagValue(f, CREATION_DELAY)), 0L);
    }

    /** "" when unset: PD_Service_ProblemAlarm calls isEmpty() on it. */
    @Override
    public String getCreationOtherAttributes() {
        // Own tags only; null becomes "", so callers always get a non-null string.
        return StringUtils.defaultString(getStringTagOrParamTagValue(getTagValue(null, CREATION_OTHER_ATTRIBUTES)));
    }

    @Override
    public String getCreationProblemEntityFromMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.ProblemEntity.FromMapper"));
    }

    @Override
    public String getCreationProblemEntity(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, CREATION_PROBLEM_ENTITY));
    }

    @Override
    public String getCreationOC(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Creation.OC"));
    }

    @Override
    public boolean isSubAlarmsCheckOwnership(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "SubAlarms.CheckOwnership"));
    }

    @Override
    public String getClearanceCriteriaMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.Criteria.Mapper"));
    }

    @Override
    public String getClearanceAtLeastOneSAMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.AtLeastOneSA.Match"));
    }

    @Override
    public String getClearanceAtLeastOneSADoesNotMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.AtLeastOneSA.DoesNotMatch"));
    }

    @Override
    public String getClearanceAllSAMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.AllSA.Match"));
    }

    @Override
    public String getClearanceAllSADoNotMatch(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.AllSA.DoNotMatch"));
    }

    /**
     * The clearance delays from here on are parsed to milliseconds and are null when unset or
     * unparsable.
     */
    @Override
    public Long getClearanceDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay"));
    }

    @Override
    public String getClearanceCondition(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Clearance.Condition"));
    }

    @Override
    public Long getClearanceDelayAfterEventTime(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterEventTime"));
    }

    @Override
    public Long getClearanceDelayAfterEndOfTimeWindow(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterEndOfTimeWindow"));
    }

    @Override
    public Long getClearanceDelayAfterLastCleared(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterLastCleared"));
    }

    @Override
    public Long getClearanceDelayAfterLastTerminated(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterLastTerminated"));
    }

    @Override
    public Long getClearanceDelayAfterTriggerIsCleared(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterTriggerIsCleared"));
    }

    @Override
    public Long getClearanceDelayAfterTriggerIsTerminated(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterTriggerIsTerminated"));
    }

    @Override
    public Long getClearanceDelayAfterLastTriggerIsCleared(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterLastTriggerIsCleared"));
    }

    @Override
    public Long getClearanceDelayAfterLastTriggerIsTerminated(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterLastTriggerIsTerminated"));
    }

    @Override
    public Long getClearanceDelayAfterLastValidCondition(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "Clearance.Delay.AfterLastValidCondition"));
    }

    @Override
    public String getAcknowledgementPropagationPolicy() {
        // Own tags only, so filter parameters cannot change the acknowledgement policy.
        return getStringTagOrParamTagValue(getTagValue(null, "Acknowledgement.PropagationPolicy"));
    }

    @Override
    public String getTerminationPropagationPolicy(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.PropagationPolicy"));
    }

    @Override
    public String getTerminationPropagationPolicyWhenHandled(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.PropagationPolicy.WhenHandled"));
    }

    @Override
    public Long getSubAlarmsClearDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "SubAlarms.Clear.Delay"));
    }

    @Override
    public Long getSubAlarmsAcknowledgementDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "SubAlarms.Acknowledgement.Delay"));
    }

    @Override
    public Long getSubAlarmsAcknowledgementAfterProblemAlarmCreationDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "SubAlarms.Acknowledgement.AfterProblemAlarmCreation.Delay"));
    }

    @Override
    public Long getSubAlarmsTerminationAfterClearanceDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "SubAlarms.Termination.AfterClearance.Delay"));
    }

    @Override
    public Long getSubAlarmsTerminationAfterTimeWindowDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "SubAlarms.Termination.AfterTimeWindow.Delay"));
    }

    @Override
    public Long getMarkCandidateDuration(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "MarkCandidate.Duration"));
    }

    /**
     * Unlike the other delay tags, the Termination.After… values are returned as trimmed text and
     * not parsed, so their format is not checked here.
     */
    @Override
    public String getTerminationAfterCreationDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterCreation.Delay"));
    }

    @Override
    public String getTerminationAfterClearanceDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterClearance.Delay"));
    }

    @Override
    public String getTerminationAfterHandlingDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterHandling.Delay"));
    }

    @Override
    public String getTerminationAfterAckDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterAck.Delay"));
    }

    @Override
    public String getTerminationAfterTimeWindowDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterTimeWindow.Delay"));
    }

    @Override
    public String getTerminationAfterReferenceAlarmDelay(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Termination.AfterReferenceAlarm.Delay"));
    }

    @Override
    public String getProblemFamilyName(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Problem.FamilyName"));
    }

    @Override
    public int getProblemPriority() {
        // Own tags only; gives 0 when unset or not an integer, which computeGroupPriority uses as
        // its last fallback.
        return Objects.requireNonNullElse(getProblemPriority(null), 0);
    }

    @Override
    public Integer getProblemPriority(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, PROBLEM_PRIORITY));
    }

    @Override
    public Integer getBundlePriority(Filterable f) {
        return getIntegerTagOrParamTagValue(getTagValue(f, "Bundle.Priority"));
    }

    @Override
    public boolean isInternalAlarm(Filterable f) {
        // False unless the tag is set to "true".
        return getBooleanTagOrParamTagValue(getTagValue(f, "InternalAlarm"));
    }

    @Override
    public Long getProblemAlarmConversionFromInternalDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "ProblemAlarm.ConversionFromInternal.Delay"));
    }

    /** True when the tag is unset. */
    @Override
    public boolean isProblemAlarmCreation() {
        // Own tags only.
        return isProblemAlarmCreation(null);
    }

    @Override
    public boolean isProblemAlarmCreation(Filterable f) {
        // Blank counts as "true" before conversion, so unset gives true, "false" gives false, and
        // any other text, such as "no", also gives false.
        return getBooleanTagOrParamTagValue(StringUtils.defaultIfBlank(getTagValue(f, PROBLEM_ALARM_CREATION), "true"));
    }

    @Override
    public String getProblemEntityMappers(Filterable f) {
        // computeProblemEntity reads this before ProblemEntity.Fields; both are comma-separated
        // mapper lists.
        return getStringTagOrParamTagValue(getTagValue(f, "ProblemEntity.Mappers"));
    }

    @Override
    public String getProblemEntityFields(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "ProblemEntity.Fields"));
    }

    @Override
    public String getProblemEntityType(Filterable f) {
        // isAllowingDbAccess compares this value with "db".
        return getStringTagOrParamTagValue(getTagValue(f, "ProblemEntity.Type"));
    }

    @Override
    public String getProblemEntitySet(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "ProblemEntity.Set"));
    }

    @Override
    public Long getProblemAlarmTroubleTicketMaxDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "ProblemAlarm.TroubleTicket.MaxDelay"));
    }

    @Override
    public Long getProblemAlarmTroubleTicketDelay(Filterable f) {
        return getDelayTagOrParamTagValue(getTagValue(f, "ProblemAlarm.TroubleTicket.Delay"));
    }

    @Override
    public String getProblemAlarmTroubleTicketMinSeverity() {
        // Own tags only.
        return getProblemAlarmTroubleTicketMinSeverity(null);
    }

    @Override
    public String getProblemAlarmTroubleTicketMinSeverity(Filterable f) {
        // Returned as trimmed text, not checked against the PerceivedSeverity names.
        return getStringTagOrParamTagValue(getTagValue(f, PROBLEM_ALARM_TT_MIN_SEVERITY));
    }

    @Override
    public String getTroubleTicketPropagateFromProblemAlarm(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "TroubleTicket.PropagateFromProblemAlarm"));
    }

    @Override
    public String getTroubleTicketPropagateFromThisAlarm(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "TroubleTicket.PropagateFromThisAlarm"));
    }

    @Override
    public boolean isSubAlarmTicketable(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "SubAlarm.Ticketable"));
    }

    @Override
    public boolean isAutomaticTroubleTicketCreation(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "TroubleTicket.AutomaticCreation"));
    }

    @Override
    public boolean isGroupEndOfGrowthProblemAlarmTerminated(Filterable f) {
        // The end-of-growth flags from here on are false unless set to "true".
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.ProblemAlarm.Terminated"));
    }

    @Override
    public boolean isGroupEndOfGrowthProblemAlarmClosed(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.ProblemAlarm.Closed"));
    }

    @Override
    public boolean isGroupEndOfGrowthProblemAlarmCleared(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.ProblemAlarm.Cleared"));
    }

    @Override
    public boolean isGroupEndOfGrowthProblemAlarmCheckClearance(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.ProblemAlarm.Check.Clearance"));
    }

    @Override
    public boolean isGroupEndOfGrowthAlarmsNone(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.Alarms.None"));
    }

    @Override
    public boolean isGroupKeepAliveUntilEndOfTimeWindow(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Group.KeepAlive.Until.EndOfTimeWindow"));
    }

    @Override
    public String getGroupEndOfGrowthMapper(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Group.EndOfGrowth.Mapper"));
    }

    @Override
    public boolean isSimilaritySameProbableCause(Filterable f) {
        // The similarity flags from here on are false unless set to "true".
        return getBooleanTagOrParamTagValue(getTagValue(f, "Similarity.SameProbableCause"));
    }

    @Override
    public boolean isSimilaritySameAlarmType(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Similarity.SameAlarmType"));
    }

    @Override
    public boolean isSimilaritySameSeverity(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Similarity.SameSeverity"));
    }

    @Override
    public boolean isSimilaritySameSpecificProblem(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Similarity.SameSpecificProblem"));
    }

    @Override
    public boolean isSimilaritySameAdditionalText(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Similarity.SameAdditionalText"));
    }

    @Override
    public Long getEscalationDelay(Filterable f) {
        // Escalation delay in milliseconds, null when unset or unparsable.
        return getDelayTagOrParamTagValue(getTagValue(f, "Escalation.Delay"));
    }

    @Override
    public String getEscalationCondition(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Escalation.Condition"));
    }

    @Override
    public boolean isEscalationRegenerate(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Escalation.Regenerate"));
    }

    @Override
    public boolean isEscalationDuplicate(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Escalation.Duplicate"));
    }

    @Override
    public boolean isEscalationAutoAcknowledgement(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Escalation.AutoAcknowledgement"));
    }

    @Override
    public boolean isEscalationRefreshTime(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Escalation.RefreshTime"));
    }

    @Override
    public boolean isEscalationMark(Filterable f) {
        return getBooleanTagOrParamTagValue(getTagValue(f, "Escalation.Mark"));
    }

    @Override
    public String getEscalationSeverity(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Escalation.Severity"));
    }

    @Override
    public String getEscalationMarkAttribute(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Escalation.Mark.Attribute"));
    }

    @Override
    public String getEscalationMarkValue(Filterable f) {
        return getStringTagOrParamTagValue(getTagValue(f, "Escalation.Mark.Value"));
    }

    @Override
    public String getEscalationMarkMapper(Filterable f) {
        // Like the other mapper tags, it is returned as trimmed text and not applied here.
        return getStringTagOrParamTagValue(getTagValue(f, "Escalation.Mark.Mapper"));
    }
}

/*
 * Declares the read side of per-problem settings. Each accessor resolves one setting, and most
 * take the Filterable being processed, so the answer can depend on that event. Results come back
 * as String, Long, Integer or boolean. The boxed Long and Integer types let an implementation
 * return null for a setting with no value, while primitive boolean and int results must always be
 * a concrete value. A few settings have a no-argument form beside the per-Filterable one. Four
 * helpers turn a raw tag value string into a typed value. All of this adds to the accessors
 * inherited from the common TagsHolder.
 */
package com.hp.uca.expert.vp.pd.interfaces;

import com.hp.uca.expert.event.Filterable;

public interface TagsHolder extends com.hp.uca.expert.vp.common.interfaces.TagsHolder {

    // Tags from the ProblemContext
    String getExcludeFromWMMapper(Filterable filterable);

    String getExcludeFromWMMatchMapper(Filterable filterable);

    String getExcludeFromWMNoMatchMapper(Filterable filterable);

    String getExcludeMapper(Filterable filterable);

    String getExcludeMatchMapper(Filterable filterable);

    String getExcludeNoMatchMapper(Filterable filterable);

    /**
     * The four refresh flags return primitive boolean, so an implementation must settle on true or
     * false even when nothing is configured for the Filterable given.
     */
    boolean isRefreshProblemAlarmAdditionalText(Filterable filterable);

    boolean isRefreshProblemAlarmSeverity(Filterable filterable);

    boolean isRefreshProblemAlarmEventTime(Filterable filterable);

    boolean isRefreshProblemAlarmCustomFields(Filterable filterable);

    /**
     * Age limits and time windows are boxed Long, so callers doing arithmetic on them must handle
     * a null result before unboxing.
     */
    Long getMaxAgePeriod(Filterable filterable);

    Long getMaxAgeClearedOrTerminatedAlarms(Filterable filterable);

    Long getTimeWindowAfter(Filterable filterable);

    Long getTimeWindowBefore(Filterable filterable);

    String getCreationAlarmType(Filterable filterable);

    String getCreationProbableCause(Filterable filterable);

    String getCreationEventTime(Filterable filterable);

    String getCreationReferenceAlarm(Filterable filterable);

    String getCreationAdditionalText(Filterable filterable);

    String getCreationAdditionalTextMapper(Filterable filterable);

    String getCreationAdditionalTextValue(Filterable filterable);

    String getCreationSeverity(Filterable filterable);

    /**
     * The alarm counts are boxed Integer, unlike the int overload of getProblemPriority, so an
     * unset count can reach the caller as null.
     */
    Integer getCreationMinNbOfActiveAlarms(Filterable filterable);

    Integer getCreationMaxNbOfAllAlarms(Filterable filterable);

    boolean isSubAlarmsCheckOwnership(Filterable filterable);

    Integer getCreationMinNbOfAllAlarms(Filterable filterable);

    Integer getCreationMinNbOfManagedEntities(Filterable filterable);

    String getCreationMandatoryAlarms(Filterable filterable);

    /**
     * Unlike getCreationMandatoryAlarms, this takes no Filterable, so its result cannot vary with
     * the event being checked.
     */
    String getCreationMandatoryAlarmId();

    String getCreationCriteriaMapper(Filterable filterable);

    String getCreationAtLeastOneSAMatch(Filterable filterable);

    String getCreationAtLeastOneSADoesNotMatch(Filterable filterable);

    String getCreationAllSAMatch(Filterable filterable);

    String getCreationAllSADoNotMatch(Filterable filterable);
    
    /**
     * The no-argument overload cannot depend on an event. Callers that need the delay for a
     * specific trigger or alarm must use the Filterable overload declared next.
     */
    Long getCreationDelay();

    Long getCreationDelay(Filterable filterable);

    /**
     * Takes no Filterable, so the same value is returned for every event of the problem.
     */
    String getCreationOtherAttributes();

    String getClearanceCriteriaMapper(Filterable filterable);

    String getClearanceAtLeastOneSAMatch(Filterable filterable);

    String getClearanceAtLeastOneSADoesNotMatch(Filterable filterable);

    String getClearanceAllSAMatch(Filterable filterable);

    String getClearanceAllSADoNotMatch(Filterable filterable);

    Long getClearanceDelay(Filterable filterable);

    String getClearanceCondition(Filterable filterable);

    /**
     * Acknowledgement propagation has only a no-argument form, whereas both termination policies
     * below are resolved per Filterable.
     */
    String getAcknowledgementPropagationPolicy();

    String getTerminationPropagationPolicy(Filterable filterable);

    String getTerminationPropagationPolicyWhenHandled(Filterable filterable);

    String getCreationProblemEntityFromMapper(Filterable filterable);

    String getCreationProblemEntity(Filterable filterable);

    Long getTimeWindowLimit(Filterable filterable);

    Long getSubAlarmsClearDelay(Filterable filterable);

    Long getSubAlarmsAcknowledgementDelay(Filterable filterable);

    Long getSubAlarmsAcknowledgementAfterProblemAlarmCreationDelay(Filterable filterable);

    Long getSubAlarmsTerminationAfterClearanceDelay(Filterable filterable);

    Long getSubAlarmsTerminationAfterTimeWindowDelay(Filterable filterable);

    Long getMarkCandidateDuration(Filterable filterable);

    /**
     * These termination delays return String, unlike the Long sub-alarm delays above, so a caller
     * that needs a number must convert the value itself.
     */
    String getTerminationAfterCreationDelay(Filterable filterable);

    String getTerminationAfterClearanceDelay(Filterable filterable);

    String getTerminationAfterHandlingDelay(Filterable filterable);

    String getTerminationAfterAckDelay(Filterable filterable);

    String getTerminationAfterTimeWindowDelay(Filterable filterable);
    
    String getTerminationAfterReferenceAlarmDelay(Filterable filterable);

    String getProblemFamilyName(Filterable filterable);

    /**
     * The primitive int overload always yields a number. The Integer overload that takes a
     * Filterable may yield null, so callers must not unbox it blindly.
     */
    int getProblemPriority();

    Integer getProblemPriority(Filterable filterable);

    Integer getBundlePriority(Filterable filterable);

    boolean isInternalAlarm(Filterable filterable);

    Long getProblemAlarmConversionFromInternalDelay(Filterable filterable);

    /**
     * The same split as getProblemPriority: one answer for the whole problem here, and a
     * per-Filterable answer in the overload.
     */
    boolean isProblemAlarmCreation();

    boolean isProblemAlarmCreation(Filterable filterable);

    String getCreationOC(Filterable filterable);

    /**
     * These helpers take the tag value text itself rather than a Filterable. The return type of
     * each helper picks the conversion applied to that text.
     */
    String getStringTagOrParamTagValue(String tagValue);

    Integer getIntegerTagOrParamTagValue(String tagValue);

    /**
     * Returns primitive boolean, so any input text, including null or unrecognised text, must map
     * to true or false.
     */
    boolean getBooleanTagOrParamTagValue(String tagValue);

    Long getDelayTagOrParamTagValue(String tagValue);

    String getProblemEntityMappers(Filterable filterable);

    String getProblemEntityFields(Filterable filterable);

    String getProblemEntityType(Filterable filterable);

    String getProblemEntitySet(Filterable filterable);

    Long getProblemAlarmTroubleTicketMaxDelay(Filterable filterable);

    Long getProblemAlarmTroubleTicketDelay(Filterable filterable);

    String getProblemAlarmTroubleTicketMinSeverity();

    String getProblemAlarmTroubleTicketMinSeverity(Filterable filterable);

    String getTroubleTicketPropagateFromProblemAlarm(Filterable filterable);

    boolean isSubAlarmTicketable(Filterable filterable);

    boolean isAutomaticTroubleTicketCreation(Filterable filterable);

    String getTroubleTicketPropagateFromThisAlarm(Filterable filterable);

    /**
     * Looks a tag up by name, whereas every other accessor here fixes the setting in its method
     * name.
     */
    @Deprecated
    String getTagValue(Filterable filterable, String tagName);

    // Clearance delays
    Long getClearanceDelayAfterEventTime(Filterable filterable);
    /**
     * Every clearance delay in this block is a boxed Long taken per Filterable, so each can be
     * null independently of the others.
     */
    Long getClearanceDelayAfterEndOfTimeWindow(Filterable filterable);

    Long getClearanceDelayAfterLastCleared(Filterable filterable);
    Long getClearanceDelayAfterLastTerminated(Filterable filterable);
    Long getClearanceDelayAfterTriggerIsCleared(Filterable filterable);
    Long getClearanceDelayAfterTriggerIsTerminated(Filterable filterable);
    Long getClearanceDelayAfterLastTriggerIsCleared(Filterable filterable);
    Long getClearanceDelayAfterLastTriggerIsTerminated(Filterable filterable);
    Long getClearanceDelayAfterLastValidCondition(Filterable filterable);

    /**
     * The end-of-growth and keep-alive settings are primitive booleans, so each yields a definite
     * answer for every Filterable.
     */
    boolean isGroupEndOfGrowthProblemAlarmTerminated(Filterable filterable);
    boolean isGroupEndOfGrowthProblemAlarmClosed(Filterable filterable);
    boolean isGroupEndOfGrowthProblemAlarmCleared(Filterable filterable);
    boolean isGroupEndOfGrowthProblemAlarmCheckClearance(Filterable filterable);
    boolean isGroupEndOfGrowthAlarmsNone(Filterable filterable);
    boolean isGroupKeepAliveUntilEndOfTimeWindow(Filterable filterable);

    // VP PD : Similarity Rule
    boolean isSimilaritySameProbableCause(Filterable event);
    boolean isSimilaritySameAlarmType(Filterable event);
    boolean isSimilaritySameSeverity(Filterable event);
    boolean isSimilaritySameSpecificProblem(Filterable event);
    boolean isSimilaritySameAdditionalText(Filterable event);

    // VP PD : Escalation
    Long getEscalationDelay(Filterable filterable);
    String getEscalationCondition(Filterable filterable);
    boolean isEscalationRegenerate(Filterable filterable);
    boolean isEscalationDuplicate(Filterable filterable);
    boolean isEscalationAutoAcknowledgement(Filterable filterable);
    boolean isEscalationRefreshTime(Filterable filterable);
    boolean isEscalationMark(Filterable filterable);
    String getEscalationSeverity(Filterable filterable);
    String getEscalationMarkAttribute(Filterable filterable);
    String getEscalationMarkValue(Filterable filterable);
    String getEscalationMarkMapper(Filterable filterable);

    /**
     * Like the other mapper accessors, these return String and are resolved per Filterable.
     */
    String getGroupEndOfGrowthMapper(Filterable filterable);
    String getCreationSeverityMapper(Filterable filterable);
}

/*
 * Decides whether a problem alarm should be created for a correlation group or cleared again, and
 * computes the attributes a new problem alarm carries. Creation is gated by checkCreationCriteria
 * and isItTimeForProblemAlarmCreation, with one watchdog item per group rescheduled or cancelled
 * through the cached master-alarm watchdog id. Clearance runs through calculateIfItHasToBeCleared,
 * which combines a configured condition keyword, delay suffixes, mapper checks and detailed
 * delays. Each calculate* method reads a tag from the problem definition and either copies a value
 * from a reference alarm, uses a fixed value, applies a mapper, or picks one group alarm by a
 * selection mode. Alarm picking goes through the static checked slot, so each path that picks an
 * alarm runs inside a synchronized method of this class.
 */
package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.exception.UcaException;
import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.exceptions.InvalidSupportedActions;
import com.hp.uca.expert.vp.common.interfaces.SupportedActions;
import com.hp.uca.expert.vp.common.services.IM_Service_AlarmRecognition;
import com.hp.uca.expert.vp.common.services.IM_Service_Cache;
import com.hp.uca.expert.vp.common.util.AlarmChecker;
import com.hp.uca.expert.vp.common.util.AlarmConsumer;
import com.hp.uca.expert.vp.common.util.SearchableEnum;
import com.hp.uca.expert.vp.common.util.TagChecker;
import com.hp.uca.expert.vp.im.config.KeyValue;
import com.hp.uca.expert.vp.im.config.KeyValues;
import com.hp.uca.expert.vp.im.config.SelectionMode;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.core.internal.PD_AlarmRecognition;
import com.hp.uca.expert.vp.pd.core.internal.PD_EventRecognition;
import com.hp.uca.expert.vp.pd.core.internal.PD_Process;
import com.hp.uca.expert.vp.pd.core.internal.PD_TimeStamp;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;
import com.hp.uca.expert.x733alarm.AlarmType;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers built on IM_Service_AlarmRecognition; extractTrigger, extractGroup and
 * extractValueFromRecognitionKey, which read the recognition key of a problem alarm, are inherited
 * from it.
 */
public final class PD_Service_ProblemAlarm extends IM_Service_AlarmRecognition {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_ProblemAlarm.class);

    /**
     * Shared scratch slot written by checkAlarm and read right after by the compute helpers and
     * calculateReferenceAlarm, which are synchronized so that selections on different threads
     * don't overwrite each other's result.
     */
    private static Alarm checked = null;

    /**
     * Private so the class is used only through its static methods.
     */
    private PD_Service_ProblemAlarm() {
    }

 //   =====================
 //   |    Predicates     |
 //   =====================

    private static final Predicate<Alarm> HIGHEST_ALARM = new Predicate<Alarm>() {
		@Override
		public boolean test(Alarm t) {
	        // Accepts the first candidate while nothing is stored, then only candidates whose
	        // severity is strictly greater by PerceivedSeverity.compareTo. Ties therefore keep the
	        // alarm seen earlier: severities s1 < s2 == s3, in that order, leave the alarm with
	        // the first s2 stored.
	        return (checked == null)
	        		|| (checked.getPerceivedSeverity().compareTo(t.getPerceivedSeverity()) < 0);
		}
    };

    private static final Predicate<Alarm> OLDEST_ALARM = new Predicate<Alarm>() {
		@Override
		public boolean test(Alarm t) {
	        // Strict < on event time means ties keep the first alarm visited: times 300, 100, 100
	        // store the 300 alarm, then the first 100 alarm, and the second 100 alarm is rejected.
	        return (checked == null)
	        		|| (t.getTimeInMilliseconds() < checked.getTimeInMilliseconds());
		}
    };

    private static final Predicate<Alarm> LATEST_ALARM = new Predicate<Alarm>() {
		@Override
		public boolean test(Alarm t) {
	        // >= lets a later-visited alarm with an equal time replace the stored one, so ties
	        // resolve to the last visited: times 100, 300, 300 end with the third alarm stored.
	        return (checked == null)
	        		|| (t.getTimeInMilliseconds() >= checked.getTimeInMilliseconds());
		}
    };

    private static final Predicate<Alarm> HIGHEST_NACK_NCLEARED = new Predicate<Alarm>() {
		@Override
		public boolean test(Alarm t) {
	        // Only alarms that are both NOT_ACKNOWLEDGED and NOT_CLEARED compete; among them the
	        // strictly greatest severity wins as in HIGHEST_ALARM. When none qualify nothing is
	        // stored and the callers use their own fallback.
	        if ((t.getOperatorState() == OperatorState.NOT_ACKNOWLEDGED)
	        		&& (t.getNetworkState() == NetworkState.NOT_CLEARED)) {
		        return (checked == null)
		        		|| (checked.getPerceivedSeverity().compareTo(t.getPerceivedSeverity()) < 0);
	        }
	        return false;
		}
    };

    private static final Predicate<Alarm> HIGHEST_NTERMINATED_NCLEARED = new Predicate<Alarm>() {
		@Override
		public boolean test(Alarm t) {
	        // Like HIGHEST_NACK_NCLEARED but admits every operator state except TERMINATED, so
	        // acknowledged alarms still compete while they are NOT_CLEARED.
	        if ((t.getOperatorState() != OperatorState.TERMINATED)
	        		&& (t.getNetworkState() == NetworkState.NOT_CLEARED)) {
		        return (checked == null)
		        		|| (checked.getPerceivedSeverity().compareTo(t.getPerceivedSeverity()) < 0);
	        }
	        return false;
		}
    };

    /**
     * Splits the mandatory alarm id list on '+' with any surrounding whitespace, so 'A + B' gives
     * the ids A and B.
     */
    private static final String ALARMID_TAG_SEPARATOR_PATTERN = "\\s*\\+\\s*";
    /**
     * Splits the other-attributes string into parts on '.' with surrounding whitespace; each part
     * is then split on '/' into key and mapper, so neither a key nor a mapper can contain a
     * period.
     */
    private static final String INTERNAL_SEPARATOR_PATTERN = "\\s*\\.\\s*";

    //   *******************************
 	//   *					         *
 	//   *        Problem Alarm        *
	//   *                             *
 	//   *******************************

    /**
     * Check whether the specified alarm is created by the specified group thanks to Problem Configuration.
     *
     * @param scenario
     *      the current working memory
     * @param a
     *      the alarm where to extract information
     * @param group
     *      the group that is checked
     * @return
     *      - true if the alarm is created by the Group
     *      - false otherwise
     * @throws Exception if an error occurs
     */
    public static boolean isMatchingProblemAlarmCreatedByProblemDetectionForGroup(Scenario scenario, Alarm a, Group group) throws Exception {
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "isMatchingProblemAlarmCreatedByProblemDetectionForGroup()", String.format(" [%s][%s] ", a.getIdentifier(), group.getName()));

        boolean isMatching = false;
        // The key is stored in whichever alarm attribute the supported actions of this alarm name;
        // a null result means the alarm carries no recognition key and cannot match any group.
        String fieldContainingKey=extractFieldWithRecognitionKey(scenario, a);
        if (fieldContainingKey != null)
        {
            String triggerExtracted = extractTrigger(fieldContainingKey);
            String groupExtracted = extractGroup(fieldContainingKey);
            if ((triggerExtracted != null) && (groupExtracted != null))
            {
                // Both extracted parts must equal the group's trigger identifier and group name
                // exactly, case included; a key naming the right group but another trigger gives
                // false.
                if ((triggerExtracted.compareTo(group.getTriggerEvent().getIdentifier()) == 0) &&
                        (groupExtracted.compareTo(group.getName()) == 0))
                {
                    isMatching = true;
                }
            }
        }

       	if (LOG.isDebugEnabled())
           	LOG.debug("alarm  [" + a.getIdentifier() + "] is Problem alarm for group [" + group.getName() + group.hashCode() + "] is " + isMatching);
       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "isMatchingProblemAlarmCreatedByProblemDetectionForGroup()", String.valueOf(isMatching));

       	return isMatching;
    }

    /**
     * Checks only the shape of the recognition key, not which group it names: true when the key
     * field holds a trigger element followed directly by a group element.
     */
    public static boolean isMatchingProblemAlarmCreatedByProblemDetection(Scenario scenario, Alarm a) throws Exception {
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "isMatchingProblemAlarmCreatedByProblemDetection()", a.getIdentifier());

        boolean isMatching = false;
        String fieldContainingKey=extractFieldWithRecognitionKey(scenario, a);
        if (fieldContainingKey != null)
        {
            // (?s) lets . cross line breaks, so a multi-line key still matches; matches() needs
            // the whole string to fit, which the leading and trailing .* allow.
            isMatching = fieldContainingKey.matches("(?s).*<trigger>.*</trigger><group>.*</group>.*");
        }

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "isMatchingProblemAlarmCreatedByProblemDetection()", String.valueOf(isMatching));

       	return isMatching;
    }

    private static String extractFieldWithRecognitionKey(Scenario scenario, Alarm a) throws InvalidSupportedActions
    {
        // retrieveSupportedActions may throw InvalidSupportedActions, which the public callers
        // pass on through their throws Exception clause.
        SupportedActions supportedActions = PD_Service_Action.retrieveSupportedActions(scenario, a);
        String customField = supportedActions.getAttributeUsedForKeyDuringRecognition();
        return IM_Service_AlarmRecognition.extractValueFromRecognitionKey(a, customField);
    }

    /**
     * Returns the trigger part of the recognition key, or null when the alarm has no key field or
     * extraction yields nothing; the group-name method below follows the same path but returns the
     * group part.
     */
    public static String extractTriggerFromProblemAlarmCreatedByProblemDetection(Scenario scenario, Alarm a) throws Exception {
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "extractTriggerFromProblemAlarmCreatedByProblemDetection()", a.getIdentifier());

    	String triggerExtracted = null;
    	String fieldContainingKey=extractFieldWithRecognitionKey(scenario, a);
        if (fieldContainingKey != null)
        {
            triggerExtracted = extractTrigger(fieldContainingKey);
        }
       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "extractTriggerFromProblemAlarmCreatedByProblemDetection()", String.valueOf(triggerExtracted));

    	return triggerExtracted;
    }

    public static String extractGroupNameFromProblemAlarmCreatedByProblemDetection(Scenario scenario, Alarm a) throws Exception {
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "extractGroupNameFromProblemAlarmCreatedByProblemDetection()", a.getIdentifier());

    	String groupExtracted = null;
    	String fieldContainingKey=extractFieldWithRecognitionKey(scenario, a);
        if (fieldContainingKey != null)
        {
            groupExtracted = extractGroup(fieldContainingKey);
        }
       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "extractGroupNameFromProblemAlarmCreatedByProblemDetection()", groupExtracted);

    	return groupExtracted;
    }

    public static boolean isItTimeForProblemAlarmCreation(Group group)
    {
        // The group's problem context must be a ProblemContext; any other type fails the cast with
        // a ClassCastException.
        ProblemInterface p = ((ProblemContext) group.getProblemContext()).getProblem();
        // A problem-specific delay from computeDelayForProblemAlarmCreation takes precedence; only
        // when it is null is the configured creation delay read, and when that is null too
        // creation may happen at once.
        Long customDelay = p.computeDelayForProblemAlarmCreation(group.getTriggerEvent());
        if (customDelay == null)
        {
           	if (LOG.isDebugEnabled())
            {
                LOG.debug("computeDelayForProblemAlarmCreation() returned null!");
           	}
            customDelay = p.getCreationDelay(group.getTriggerEvent());
        }

        boolean ret;
        if (customDelay == null)
            ret = true;
        else
            ret = (System.currentTimeMillis() >= group.getRefTimeMillisecond() + customDelay);
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "isItTimeForProblemAlarmCreation()", String.valueOf(ret));

        return ret;
    }

    /**
     * Returns true if the group's problem alarm was replaced.
     */
    public static boolean replaceProblemAlarm(Scenario scenario, Group group, Alarm newProblemAlarm) {
        boolean ret = false;
        // Nothing changes when the new alarm is null or is the very same object already set; the
        // test is by reference, so a distinct alarm object is still installed even if it describes
        // the same alarm.
        if (newProblemAlarm != null && newProblemAlarm != group.getProblemAlarm()) {
            // cleanup existing problem alarms (if any)
            resetProblemAlarm(scenario, group);
            // set up new problem alarm
            group.setProblemAlarm(newProblemAlarm);
            // Runs after resetProblemAlarm has downgraded the previous alarm to Qualifier.No, so
            // the old alarm is unflagged before the new one is flagged as the group's problem
            // alarm.
            scenario.getGroups().setSetAs(group, group.getProblemAlarm(), Qualifier.ProblemAlarm);
            // Navigation for the group is refreshed after the swap so it reflects the new problem
            // alarm.
            PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);
            ret = true;
        }

       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "replaceProblemAlarm()", String.valueOf(ret));
        return ret;
    }

    public static Integer cancelPendingProblemAlarmCreation(
            Scenario scenario,
            Group group) {
        // Returns the identifier of the deleted watchdog item, or null when the group had none
        // pending; clearing the cached id afterwards means a repeated call finds nothing to
        // cancel.
        Integer watchdogItemId = IM_Service_Cache.getMasterAlarmWatchdogItem(group);
        if (watchdogItemId != null) {
            // remove watchdog
            scenario.deleteWatchdogItem (watchdogItemId);
            // null id in group
            IM_Service_Cache.setMasterAlarmWatchdogItem(group,  null);
        }
        return watchdogItemId;
    }

    /**
     * Manage the creation delay by scheduling a watchdog event such the problem alarm will be created in N seconds.
     * @param scenario the current working memory
     * @param group the group to which creation applies
     * @param delay the delay value to compute against trigger occurrence time
     * @return the watchdog item identifier registered for the rescheduled callback
     * @throws WatchdogItemException
     */
    public static Integer rescheduleProblemAlarmCreation (
            Scenario scenario,
            Group group,
            Long delay) throws WatchdogItemException {
    	// Cancelling first keeps at most one pending creation watchdog per group.
    	cancelPendingProblemAlarmCreation(scenario, group);
    	// If creation throws WatchdogItemException, the earlier item has already been cancelled,
    	// so the group is left with no pending creation watchdog.
    	Integer watchdogId = scenario.createWatchdogItem(
                delay,
                group,
                false,
                "ProblemCreation delay for group " + group.getName(),
                true);
        // Caching the new id is what lets cancelPendingProblemAlarmCreation find and delete this
        // item later.
        IM_Service_Cache.setMasterAlarmWatchdogItem(group, watchdogId);
        return watchdogId;
    }
    //   *******************************
 	//   *					         *
 	//   *       Problem Clearance     *
	//   *                             *
 	//   *******************************
	/**
	 * Check the group if it has to be cleared or not according to the indicated strategy
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		true if Problem must be cleared
	 */
	public static boolean calculateIfItHasToBeCleared(Group group, ProblemInterface pb)
	{
		Alarm pbAlarm = group.getProblemAlarm();
        // Only a present, NOT_CLEARED problem alarm is evaluated; with no problem alarm or one
        // already cleared the method returns false without reading any clearance configuration.
        boolean ret = pbAlarm != null && pbAlarm.getNetworkState() == NetworkState.NOT_CLEARED;

        if (ret)
        {
        	Event trigger = group.getTriggerEvent();
        	String condition = pb.getClearanceCondition(trigger);
        	Long delay = pb.getClearanceDelay(trigger);

        	if (condition != null && !condition.isEmpty())
        	{
        		// Lowercasing makes every keyword below case-insensitive, so 'AllAreCleared' and
        		// 'allarecleared' behave the same.
        		condition = condition.toLowerCase();
		       	if (LOG.isDebugEnabled())
		           	LOG.debug("Checking for condition:"+condition);
        		// Prefix tests are ordered so a keyword that begins with another is tried first:
        		// 'allareclearedorterminated' must come before 'allarecleared', or it would be
        		// taken as the plain cleared test. Whatever follows the keyword may be a delay
        		// suffix handled further down.
        		if (condition.startsWith("allareclearedorterminated"))
        		{
    				ret = AlarmChecker.checkAlarms(group, AlarmChecker.CLEARED_OR_TERMINATED);
    			}
        		else if (condition.startsWith("allarecleared"))
        		{
    				ret = AlarmChecker.checkAllCleared(group);
        		}
	        	else if (condition.startsWith("triggerisclearedorterminated"))
	        	{
    				// Tests only the group's trigger event; checkTriggerAlarm accepts by default
    				// when the trigger is missing, being retracted or not an alarm.
    				ret = checkTriggerAlarm(group, AlarmChecker.CLEARED_OR_TERMINATED);
	        	}
	        	else if (condition.startsWith("triggeriscleared"))
	        	{
    				ret = checkTriggerAlarm(group, AlarmChecker.CLEARED);
	        	}
	        	else if (condition.startsWith("triggersareclearedorterminated"))
	        	{
    				// testAllTrigger lets every non-trigger alarm pass, so this requires only that
    				// each potential trigger alarm in the group is cleared or terminated.
    				ret = AlarmChecker.checkAlarms(
    						group,
    						testAllTrigger(group, AlarmChecker.CLEARED_OR_TERMINATED));
	        	}
	        	else if (condition.startsWith("triggersarecleared"))
	        	{
    				ret = AlarmChecker.checkAlarms(
    						group,
    						testAllTrigger(group, AlarmChecker.CLEARED));
	        	}
	        	else if (condition.startsWith("anytriggerisclearedorterminated"))
	        	{
	        		if (group.getAlarmsMap().isEmpty())
	        			// Without alarm, consider last trigger as potential trigger
	        			ret = checkTriggerAlarm(group, AlarmChecker.CLEARED_OR_TERMINATED);
	        		else
	    				ret = AlarmChecker.checkOneAlarm(
	    						group,
	    						testOneTrigger(group, AlarmChecker.CLEARED_OR_TERMINATED));
	        	}
	        	else if (condition.startsWith("anytriggeriscleared"))
	        	{
	        		if (group.getAlarmsMap().isEmpty())
	        			// Without alarm, consider last trigger as potential trigger
	        			ret = checkTriggerAlarm(group, AlarmChecker.CLEARED);
	        		else
	    				ret = AlarmChecker.checkOneAlarm(
	    						group,
	    						testOneTrigger(group, AlarmChecker.CLEARED));

    			}
	        	else if (condition.startsWith("matchmapper"))
	        	{
    				// The default true is what a group with an empty alarm list gets; otherwise
    				// every configured clearance mapper has to hold.
    				ret = true;
	        		if (!group.getAlarmList().isEmpty())
	        			// Without any alarm to evaluate, mappers are not checked
	        			ret = checkClearanceMappers(group, pb);
    			}
	        	else if (condition.equals("none"))
	        	{
    				ret = false;
    			}
	        	else
	        	{
	        		// doesn't break working mode...
	    			ret = true;
			       	// An unknown keyword counts as fulfilled, so a misspelled condition leaves
			       	// delays and detailed delays alone to decide.
			       	if (LOG.isInfoEnabled())
			           	LOG.info("Condition not supported:"+condition+". Consider it is OK");
	        	}

	        	// Update the time when clearance condition has been validated
	        	// (this update must be done even if other conditions -mapper or delay- are not fulfilled)
	        	long now = System.currentTimeMillis();
	        	// The timestamp moves only on a change of state, so while the condition keeps
	        	// holding it stays at the first moment it held; checkDetailedDelays measures
	        	// ClearanceDelayAfterLastValidCondition from it. The same now value is reused by
	        	// every delay test in this call.
	        	if (ret && PD_TimeStamp.getLastValidClearanceConditionTime(group)==0L)
	        	{
	        		// previous condition was invalid, now it becomes valid -> set time
	        		PD_TimeStamp.setLastValidClearanceConditionTime(group, now);
	        	}
	        	else if (!ret && PD_TimeStamp.getLastValidClearanceConditionTime(group)>0L)
	        	{
	        		// previous condition was valid, now it becomes invalid -> reset time
	        		PD_TimeStamp.setLastValidClearanceConditionTime(group, 0L);
	        	}

	        	// Delay suffixes are matched with endsWith after the prefix has chosen the state
	        	// test, and each measures from a different reference time. Example:
	        	// 'allareclearedafterlastcleared' with delay 60000 and the last sub-alarm cleared
	        	// at 1000000 clears only once now exceeds 1060000.
	        	if (ret && delay!=null && delay>0L)
	        	{
		        	if (LOG.isDebugEnabled())
			           	LOG.debug("Checking for condition delay:"+delay+" millisecs");

	        		if (condition.endsWith("afterdelay"))
	        		{
	    				ret = checkTime(now, group.getRefTimeMillisecond(), delay);
	        		}
	        		else if (condition.endsWith("afterlastclearedorterminated"))
	        		{
	    				// checkTimes succeeds when either the cleared time or the terminated time
	    				// lies far enough in the past.
	    				ret = checkTimes(now, 
	    						PD_TimeStamp.getLastSubAlarmClearedTime(group),
	    						PD_TimeStamp.getLastSubAlarmTerminatedTime(group),
	    						delay);
	        		}
	        		else if (condition.endsWith("afterlastcleared"))
	        		{
	    				ret = checkTime(now, 
	    						PD_TimeStamp.getLastSubAlarmClearedTime(group),
	    						delay);
	        		}
	        		else if (condition.endsWith("aftertriggerisclearedorterminated"))
	        		{
	    				ret = checkTimes(now, 
	    						PD_TimeStamp.getTriggerClearedTime(group),
	    						PD_TimeStamp.getTriggerTerminatedTime(group),
	    						delay);
	        		}
	        		else if (condition.endsWith("aftertriggeriscleared"))
	        		{
		    			ret = checkTime(now, PD_TimeStamp.getTriggerClearedTime(group), delay);
	        		}
	        		else if (condition.endsWith("afterlasttriggerisclearedorterminated"))
	        		{
	    				ret = checkTimes(now, 
	    						PD_TimeStamp.getLastTriggerClearedTime(group),
	    						PD_TimeStamp.getLastTriggerTerminatedTime(group),
	    						delay);
	        		}
	        		else if (condition.endsWith("afterlasttriggeriscleared"))
	        		{
		    			ret = checkTime(now, PD_TimeStamp.getLastTriggerClearedTime(group), delay);
	        		}
	        		else
	        		{
				       	// Suffixes not listed here, such as endoftimewindow, leave the state-test
				       	// result unchanged at this point.
				       	if (LOG.isDebugEnabled())
				           	LOG.debug("Condition Delay ignored for "+condition);
	        		}
	        	}
	        	if (ret && condition.endsWith("endoftimewindow"))
	        	{
	        		// The end of the time window is the reference time plus the clearance delay
	        		// plus the problem's time-window-after value: delay 60000 and window 300000
	        		// with reference 0 require now above 360000. When both are absent the limit
	        		// stays 0 and the earlier result stands.
	        		long limit = (delay!=null)?delay:0L;
	        		Long twa = pb.getTimeWindowAfter(trigger);
	        		if (twa!=null) limit += twa;
	        		if (limit>0L)
	        		{
		    			ret = checkTime(now, group.getRefTimeMillisecond(), limit);
	        		}
			       	if (LOG.isDebugEnabled())
			           	LOG.debug("Check EndOfTimeWindow : "+ret);
	        	}
        	}
        	else
        	{
				// With no condition configured, every alarm of the group must be cleared, and an
				// optional delay is then counted from the group's reference time rather than from
				// any clearance time.
				ret = AlarmChecker.checkAllCleared(group);
		    	if (ret && delay!=null && delay>0L)
		    	{
		        	if (LOG.isDebugEnabled())
			           	LOG.debug("Checking for only delay:"+delay+" millisecs");

		    		ret = checkTime(System.currentTimeMillis(), group.getRefTimeMillisecond(), delay);
		    	}
			}

        	// Additional Delays Checking
        	if (ret)
        	{
        		// Detailed delays run last and only after everything above succeeded; when none is
        		// configured checkDetailedDelays returns true and leaves the result as it was.
        		ret = checkDetailedDelays(group, pb);
        	}
        }
        else
        {
        	// Already CLEARED
        	if (LOG.isDebugEnabled())
            {
               	LOG.debug("PA already CLEARED");
            }
        }

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateIfItHasToBeCleared()", String.valueOf(ret));

        return ret;
	}

	/**
	 * Check the elapsed time thanks to detailed delays mechanisms
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		true if Problem can be cleared
	 */
	private static boolean checkDetailedDelays(
			Group group,
			ProblemInterface pb) {
		// Each configured delay is an alternative: they are tried in a fixed order and the first
		// one that has elapsed makes the result true, so later ones are not evaluated. i counts
		// configured delays so that having none at all means no extra wait. Example: only
		// ClearanceDelayAfterLastCleared = 30000 with the last sub-alarm cleared at 500000 yields
		// true once now exceeds 530000.
		boolean ret = false;
		int i = 0;
    	Event trigger = group.getTriggerEvent();
    	long now = System.currentTimeMillis();
    	Long delay = pb.getClearanceDelayAfterEventTime(trigger);
    	if (delay != null && delay > 0L) {
    		i++;
			ret = checkTime(now, group.getRefTimeMillisecond(), delay);
        	if (LOG.isDebugEnabled())
	           	LOG.debug("Check ClearanceDelayAfterEventTime : "+ret);
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterEndOfTimeWindow(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
	    		Long twa = pb.getTimeWindowAfter(trigger);
	    		// A missing time window counts as zero, so this delay then runs from the reference
	    		// time just like ClearanceDelayAfterEventTime.
	    		if (twa == null) twa = 0L;
    			ret = checkTime(now, group.getRefTimeMillisecond(), twa + delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterEndOfTimeWindow : "+ret);
	    	}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterLastCleared(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			ret = checkTime(now, PD_TimeStamp.getLastSubAlarmClearedTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterLastCleared : "+ret);
	    	}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterLastTerminated(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			ret = checkTime(now, PD_TimeStamp.getLastSubAlarmTerminatedTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterLastTerminated : "+ret);
	    	}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterTriggerIsCleared(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			ret = checkTime(now, PD_TimeStamp.getTriggerClearedTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterTriggerIsCleared : "+ret);
	    	}
    	}
    	if (!ret)
    	{
    		delay = pb.getClearanceDelayAfterTriggerIsTerminated(trigger);
    		if (delay != null && delay > 0L)
            {
    			i++;
    			ret = checkTime(now, PD_TimeStamp.getTriggerTerminatedTime(group), delay);
    			if (LOG.isDebugEnabled())
					LOG.debug("Check ClearanceDelayAfterTriggerIsTerminated : " + ret);
    		}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterLastTriggerIsCleared(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			ret = checkTime(now, PD_TimeStamp.getLastTriggerClearedTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterLastTriggerIsCleared : "+ret);
	    	}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterLastTriggerIsTerminated(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			ret = checkTime(now, PD_TimeStamp.getLastTriggerTerminatedTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterLastTriggerIsTerminated : "+ret);
	    	}
    	}
    	if (!ret) {
	    	delay = pb.getClearanceDelayAfterLastValidCondition(trigger);
	    	if (delay != null && delay > 0L) {
	    		i++;
    			// Measures from the timestamp calculateIfItHasToBeCleared keeps, that is from when
    			// the clearance condition last became true; a zero timestamp counts as not
    			// elapsed.
    			ret = checkTime(now, PD_TimeStamp.getLastValidClearanceConditionTime(group), delay);
	        	if (LOG.isDebugEnabled())
		           	LOG.debug("Check ClearanceDelayAfterLastValidCondition : "+ret);
	    	}
    	}
		// Configured but unelapsed delays keep the result false; only when no delay was configured
		// at all does the check pass by default.
		if (!ret && i == 0) ret = true;

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "checkDetailedDelays()", String.valueOf(ret));
		return ret;
	}

	private static boolean checkTime(long now, long time, long delay)
	{
		boolean ret = false;
		// A zero reference time means the event has not been recorded and always gives false,
		// whatever the delay.
		if (time == 0L)
		{
           	if (LOG.isDebugEnabled())
			{
                LOG.debug("Time cannot be retrieved. Consider as not timed out");
           	}
			return ret;			
		}
		// The test is strict: time 1000 with delay 500 gives false at now 1500 and true at 1501.
		ret = now > time+delay;
       	if (LOG.isTraceEnabled())
           	LOG.trace("Check Time : "+ now + " >= " + time + " + " + delay + " ? " + ret);
		return ret;
	}

	/**
	 * Two reference times are tried in turn and either may satisfy the delay; a zero time is
	 * skipped. Example: time1 0 and time2 2000 with delay 1000 gives true once now exceeds 3000.
	 */
	private static boolean checkTimes(long now, long time1, long time2, long delay)
	{
		boolean ret = false;
		if (time1 == 0L)
		{
           	if (LOG.isDebugEnabled())
			{
                LOG.debug("time1 cannot be retrieved. Consider as not timed out");
           	}
		}
		else
		{
			ret = now > time1+delay;
	       	if (LOG.isTraceEnabled())
	           	LOG.trace("Check Time1 : "+ now + " >= " + time1 + " + " + delay + " ? " + ret);
		}
		if (!ret)
		{
			if (time2 == 0L)
			{
	           	if (LOG.isDebugEnabled())
				{
	                LOG.debug("time2 cannot be retrieved. Consider as not timed out");
	           	}
			}
			else
			{
				ret = now > time2+delay;
		       	if (LOG.isTraceEnabled())
		           	LOG.trace("Check Time2 : "+ now + " >= " + time2 + " + " + delay + " ? " + ret);
			}
		}
		return ret;
	}

	/**
	 * Wraps tester so that alarms which are not potential triggers of the group return false; with
	 * checkOneAlarm this means only a potential trigger alarm can satisfy the check.
	 */
	private static Predicate<Alarm> testOneTrigger(final Group group, final Predicate<Alarm> tester)
	{
		return new Predicate<Alarm>() {
			@Override
			public boolean test(Alarm a) {
				boolean ret = false;
				if (PD_Service_Group.isMatchingPotentialTriggerAlarm(a, group)) {
					ret = tester.test(a);
				}
				return ret;
			}
		};
	}

	/**
	 * Wraps tester so that alarms which are not potential triggers return true; with checkAlarms
	 * this constrains only the potential trigger alarms of the group.
	 */
	private static Predicate<Alarm> testAllTrigger(final Group group, final Predicate<Alarm> tester)
	{
		return new Predicate<Alarm>() {
			@Override
			public boolean test(Alarm a) {
				boolean ret = true;
				if (PD_Service_Group.isMatchingPotentialTriggerAlarm(a, group)) {
					ret = tester.test(a);
				}
				return ret;
			}
		};
	}

	/**
	 * Five optional checks run in order and the first failing one returns false; an unset or empty
	 * mapper is skipped, so with nothing configured the result is true. The expression mapper here
	 * is evaluated against the problem alarm, whereas checkCreationMappers evaluates it against
	 * the trigger.
	 */
	private static boolean checkClearanceMappers(Group group, ProblemInterface pb) {
    	Event trigger = group.getTriggerEvent();

    	// 1. check the Expression Mapper condition (if present)
    	String mapper = pb.getClearanceCriteriaMapper(trigger);
    	if (mapper != null && !mapper.isEmpty() && !MapperUtils.isMapping(group.getProblemAlarm(), group, mapper)) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Expression Mapper is false for "+mapper);
           	}
    		return false;
    	}

    	// 2. check the At Least One SA Is Matching condition (if present)
    	mapper = pb.getClearanceAtLeastOneSAMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkOneAlarm(group, testMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("None alarm is matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 3. check the At Least One SA Is Not Matching condition (if present)
    	mapper = pb.getClearanceAtLeastOneSADoesNotMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkOneAlarm(group, testNoMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("None alarm is not matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 4. check the All SA Is Matching condition (if present)
    	mapper = pb.getClearanceAllSAMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkAlarms(group, testMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Not all alarms are matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 5. check the All SA Is Not Matching condition (if present)
    	mapper = pb.getClearanceAllSADoNotMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkAlarms(group, testNoMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Not all alarms are not matching mapper "+mapper);
           	}
    		return false;
    	}

    	return true;
	}

	/**
	 * An alarm matches when the mapper yields a non-empty string; null and empty both count as no
	 * match, and testNoMatch below is the exact negation.
	 */
	private static Predicate<Alarm> testMatch(final String mapper)
	{
		return new Predicate<Alarm>() {
			@Override
			public boolean test(Alarm a) {
		    	String mapped = MapperUtils.doMapping(a, mapper);
		    	return (mapped != null) && !mapped.isEmpty();
			}
		};
	}

	private static Predicate<Alarm> testNoMatch(final String mapper)
	{
		return new Predicate<Alarm>() {
			@Override
			public boolean test(Alarm a) {
		    	String mapped = MapperUtils.doMapping(a, mapper);
		    	return (mapped == null) || mapped.isEmpty();
			}
		};
	}

	private static boolean checkTriggerAlarm(Group group, Predicate<Alarm> tester) {
		// Defaults to true when the group has no trigger, when the trigger is about to be
		// retracted, or when it is a plain event rather than an alarm, so such groups are not held
		// back by a trigger state test.
		boolean ret = true; // accept by default
		Event t = group.getTriggerEvent();
		// Don't use trigger event if already retracted
		if (t != null && !t.isAboutToBeRetracted() &&
			t instanceof Alarm)
		{
			ret = tester.test((Alarm) t);
		}
		return ret;
	}

	//   *******************************
 	//   *					         *
 	//   *         Problem Creation    *
	//   *                             *
 	//   *******************************

	/**
	 * Calculate severity of a problem alarm according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed severity value
	 */
	public static PerceivedSeverity calculateSeverity(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
		// Precedence: with neither severity tag nor mapper set, the reference alarm's severity is
		// used; otherwise the mapper result, then a fixed severity in the tag, then a selection
		// mode in the tag. Whatever is still null at the end becomes the group's computed highest
		// severity.
		PerceivedSeverity ret = null;
    	String tagMapper = pb.getCreationSeverityMapper(group.getTriggerEvent());
    	String tagValue = pb.getCreationSeverity(group.getTriggerEvent());
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateSeverity()", group.getName()+", Severity tag="+tagValue+", Mapper ="+tagMapper);

    	if (TagChecker.isEmpty(tagValue) && TagChecker.isEmpty(tagMapper))
    	{
    		if (referenceAlarm == null)
    		{
    			try {
					// A failure to find the reference alarm is logged and swallowed; ret stays
					// null and the final fallback applies. The other calculate methods handle this
					// failure the same way.
					referenceAlarm = pb.calculateReferenceAlarm(group);
				} catch (Exception e) {
					LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
				}
    		}
    		if (referenceAlarm != null) ret = referenceAlarm.getPerceivedSeverity();
		}
    	else
    	{
	    	// Check alarm mapper first
			if (!TagChecker.isEmpty(tagMapper)) {
				String sev = MapperUtils.doMapping(group.getTriggerEvent(), group, tagMapper);
				ret = TagChecker.extractSeverity(sev);
				// CLEAR from the mapper is treated as no result, so the tag is consulted next.
				if (PerceivedSeverity.CLEAR.equals(ret)) ret = null;
			}
			if (ret == null) {
				// No severity from mapper, take the fixed or alarm selection mode
				if (!TagChecker.isEmpty(tagValue)) {
					ret = TagChecker.extractSeverity(tagValue);
					// CLEAR in the tag is discarded the same way, which sends the tag on to
					// selection-mode parsing.
					if (PerceivedSeverity.CLEAR.equals(ret)) ret = null;
					if (ret == null) {
						// no severity, check any selection mode
						SelectionMode selectionMode = TagChecker.extractSelectionMode(tagValue);
						if (selectionMode != null)
						{
							switch(selectionMode) {
								case HIGHEST :
								ret = computeSeverity(group, HIGHEST_ALARM);
								break;
								case OLDEST :
								ret = computeSeverity(group, OLDEST_ALARM);
								break;
								case LATEST :
								ret = computeSeverity(group, LATEST_ALARM);
								break;
								case TRIGGER :
									// A trigger that is not an alarm leaves ret null, so the
									// group's highest severity is returned.
									if (group.getTriggerEvent() instanceof Alarm)
										ret = ((Alarm) group.getTriggerEvent()).getPerceivedSeverity();
								break;
								case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
								ret = computeSeverity(group, HIGHEST_NACK_NCLEARED);
								break;
								case HIGHEST_NON_TERMINATED_NON_CLEARED :
								ret = computeSeverity(group, HIGHEST_NTERMINATED_NCLEARED);
								break;
							}
						}
					}
				}
			}
    	}

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateSeverity()", String.valueOf(ret));
		return (ret!=null)?ret:group.computeHighestSeverity();
	}

	/**
	 * Returns INDETERMINATE rather than null when no alarm satisfies the predicate, so
	 * calculateSeverity's computeHighestSeverity fallback is not reached for these modes. Being
	 * synchronized on the class, like the other compute helpers and calculateReferenceAlarm, makes
	 * checkAlarm and the read of checked one step.
	 */
	private static synchronized PerceivedSeverity computeSeverity(final Group group, final Predicate<Alarm> tester) {
    	checkAlarm(group, tester);
    	return (checked != null) ? checked.getPerceivedSeverity() : PerceivedSeverity.INDETERMINATE;
	}

	private static void checkAlarm(final Group group, final Predicate<Alarm> tester)
	{
		// Clears checked, then every alarm forAlarms hands to the consumer overwrites it. The
		// predicates compare each candidate with the alarm stored so far, so the last stored alarm
		// is the best one by that predicate, as long as forAlarms tests and accepts alarms one
		// after another. This method takes no lock itself; its synchronized callers keep other
		// threads away from checked.
		checked = null;
		AlarmChecker.forAlarms(
    			group,
    			tester, 
    			new Consumer<Alarm>() {
					@Override
					public void accept(Alarm t) {
						checked = t;
					}
    			});
	}

	/**
	 * Check if the group matches pb definition
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		true if Problem must be created
	 */
	public static boolean checkCreationCriteria(Group group, ProblemInterface pb) {
    	// Criteria are joined with short-circuit &&, so the creation flag is read first and later
    	// checks, including the mapper evaluation, run only while all earlier ones passed. Each
    	// count check treats a null or non-positive minimum as satisfied.
    	Event trigger = group.getTriggerEvent();
    	// flag check
    	return pb.isProblemAlarmCreation(trigger) &&

    	checkMinActiveAlarms(group, pb.getCreationMinNbOfActiveAlarms(trigger)) &&
    	checkMinAlarms(group, pb.getCreationMinNbOfAllAlarms(trigger)) &&
    	checkMinManagedEntities(group, pb.getCreationMinNbOfManagedEntities(trigger)) &&
    	checkMandatoryAlarms(group, pb.getCreationMandatoryAlarms(trigger), pb) &&
    	
    	checkCreationMappers(group, pb);
	}

	/**
	 * Same five-step structure as checkClearanceMappers, except that the expression mapper is
	 * evaluated against the trigger event rather than the problem alarm.
	 */
	private static boolean checkCreationMappers(Group group, ProblemInterface pb) {
    	Event trigger = group.getTriggerEvent();

    	// 1. check the Expression Mapper condition (if present)
    	String mapper = pb.getCreationCriteriaMapper(trigger);
    	if (mapper != null && !mapper.isEmpty() && !MapperUtils.isMapping(trigger, group, mapper)) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Expression Mapper is false "+mapper);
           	}
    		return false;
    	}

    	// 2. check the At Least One SA Is Matching condition (if present)
    	mapper = pb.getCreationAtLeastOneSAMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkOneAlarm(group, testMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("None alarm is matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 3. check the At Least One SA Is Not Matching condition (if present)
    	mapper = pb.getCreationAtLeastOneSADoesNotMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkOneAlarm(group, testNoMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("None alarm is not matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 4. check the All SA Is Matching condition (if present)
    	mapper = pb.getCreationAllSAMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkAlarms(group, testMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Not all alarms are matching mapper "+mapper);
           	}
    		return false;
    	}

    	// 5. check the All SA Is Not Matching condition (if present)
    	mapper = pb.getCreationAllSADoNotMatch(trigger);
    	if (mapper != null && !mapper.isEmpty() && !AlarmChecker.checkAlarms(group, testNoMatch(mapper))) {
        	if (LOG.isDebugEnabled())
            {
                LOG.debug("Not all alarms are not matching mapper "+mapper);
           	}
    		return false;
    	}

    	return true;
	}

	private static boolean checkMandatoryAlarms(Group group, String s, final ProblemInterface pb)
	{
		// Ids are collected from each group alarm's passing-filter parameters for this problem
		// context, under the tag named by getCreationMandatoryAlarmIdTag; alarms without
		// parameters for the context add nothing. Example: configuration 'A + B' with alarms
		// tagged A, A and C collects [A, C] and fails because B is missing.
		boolean ret = true;
		if (s != null && !s.isEmpty())
		{
			// split around plus
			String[] sarray = s.split(ALARMID_TAG_SEPARATOR_PATTERN);
			List<String> mandatoryIds = Arrays.asList(sarray);
			final List<String> presentIds = new ArrayList<>();
			// find matching alarms
	    	AlarmChecker.forAlarms(
	    			group,
	    			AlarmChecker.TRUE, 
	    			new Consumer<Alarm>() {
						@Override
						public void accept(Alarm a) {
							// The cast treats the filter-parameter entry for the context as a map
							// from String to String.
							Map<String, String> filterParams = (Map<String, String>) a.getPassingFiltersParams().get(pb.getProblemContext().getName());
							if (filterParams != null) {
								String id = filterParams.get(pb.getCreationMandatoryAlarmIdTag());
								if (id != null && !id.isEmpty() && !presentIds.contains(id))
								{
									presentIds.add(id);
								}
							}
						}
	    			});
			// containsAll ignores order and repeats, so listing an id twice in the configuration
			// asks for nothing more than listing it once.
			ret = presentIds.containsAll(mandatoryIds);
		   	if (LOG.isDebugEnabled())
		   		LOG.debug("Current Mandatory.Ids:"+presentIds+" contains all mandatory:"+mandatoryIds+" ?");
		}
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "checkMandatoryAlarms()", String.valueOf(ret));
		return ret;
	}

	private static boolean checkMinManagedEntities(Group group, Integer i)
	{
		// Counts distinct originating managed entities over all group alarms, whatever their
		// state; a null entity counts as one more value. Example: minimum 2 with alarms on E1, E1
		// and E2 collects two entities and passes.
		boolean ret = true;
		if (i != null && i>0)
		{
			final List<String> managedEntities = new ArrayList<>();
	    	AlarmChecker.forAlarms(
	    			group,
	    			AlarmChecker.TRUE, 
	    			new Consumer<Alarm>() {
						@Override
						public void accept(Alarm a) {
							String me = a.getOriginatingManagedEntity();
							if (!managedEntities.contains(me)) managedEntities.add(me);
						}
	    			});
			ret = (managedEntities.size() >= i);
		   	if (LOG.isDebugEnabled())
		   		LOG.debug(managedEntities.size()+" >= "+i+" ?");
		}
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "checkMinManagedEntities()", String.valueOf(ret));
		return ret;
	}

	private static boolean checkMinAlarms(Group group, Integer i)
	{
		boolean ret = true;
		if (i != null && i>0)
		{
			// Counts every entry of the alarm map, cleared alarms included, unlike
			// checkMinActiveAlarms.
			int current = group.getAlarmsMap().size();
			ret = (current >= i);
		   	if (LOG.isDebugEnabled())
		   		LOG.debug(current+" >= "+i+" ?");
		}
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "checkMinAlarms()", String.valueOf(ret));
		return ret;
	}

	private static boolean checkMinActiveAlarms(Group group, Integer i)
	{
		boolean ret = true;
		if (i != null && i>0)
		{
			// Only alarms accepted by AlarmChecker.NCLEARED are counted; the AtomicInteger is
			// handed to forAlarms as the consumer's context and acts as a counter the anonymous
			// class can increment.
			AtomicInteger current = new AtomicInteger(0);
	    	AlarmChecker.forAlarms(
	    			group,
	    			AlarmChecker.NCLEARED, 
	    			new AlarmConsumer<AtomicInteger>() {
						@Override
						public void accept(Alarm a, AtomicInteger t) {
							t.incrementAndGet();
						}
	    			},
	    			current);
			ret = (current.intValue()>=i);
		   	if (LOG.isDebugEnabled())
		   		LOG.debug(current+" >= "+i+" ?");
		}
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "checkMinActiveAlarms()", String.valueOf(ret));
		return ret;
	}

	/**
	 * Compute ProbableCause for problem alarm according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed ProbableCause value
	 */
	public static String calculateProbableCause(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
		String ret = null;
		String tagValue = pb.getCreationProbableCause(group.getTriggerEvent());
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateProbableCause()", group.getName()+", ProbableCause tag="+tagValue);

        // With no tag the reference alarm's probable cause is used. A tag naming a selection mode
        // picks an alarm of the group; any other tag text is used verbatim. A null result becomes
        // an empty string, so callers always receive a String.
        if (TagChecker.isEmpty(tagValue)) {
    		if (referenceAlarm == null)
    		{
    			try {
					referenceAlarm = pb.calculateReferenceAlarm(group);
				} catch (Exception e) {
					LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
				}
    		}
    		if (referenceAlarm != null) ret = referenceAlarm.getProbableCause();
        }
        else {
        	// Assigned before parsing so that free text survives when extractSelectionMode finds
        	// no mode.
        	ret = tagValue;
        	SelectionMode sm = TagChecker.extractSelectionMode(tagValue);
        	if (sm != null) {
	        	switch (sm) {
		        	case HIGHEST :
		        		ret = computeProbableCause(group, HIGHEST_ALARM);
		        		break;
		        	case OLDEST :
		        		ret = computeProbableCause(group, OLDEST_ALARM);
		        		break;
		        	case LATEST :
		        		ret = computeProbableCause(group, LATEST_ALARM);
		        		break;
		        	case TRIGGER :
			        	Event trigger = group.getTriggerEvent();
			        	if (trigger instanceof Alarm)
			        	{
			        		ret = ((Alarm) trigger).getProbableCause();
			        	}
			        	break;
		        	case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
		        		ret = computeProbableCause(group, HIGHEST_NACK_NCLEARED);
		        		break;
		        	case HIGHEST_NON_TERMINATED_NON_CLEARED :
		        		ret = computeProbableCause(group, HIGHEST_NTERMINATED_NCLEARED);
		        		break;
		        	default :
		        		break;
	        	}
        	}
        }

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateProbableCause()", String.valueOf(ret));
		return (ret!=null)?ret:"";
	}


	/**
	 * Returns null when nothing is selected, unlike computeSeverity; calculateProbableCause turns
	 * that into its empty-string fallback.
	 */
	private static synchronized String computeProbableCause(Group group, Predicate<Alarm> tester) {
    	checkAlarm(group, tester);
    	return (checked != null) ? checked.getProbableCause() : null;
	}

	/**
	 * Compute ManagedEntity for problem alarm according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed ManagedEntity value
	 */
	public static String calculateManagedEntity(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
    	// Order: a non-empty mapper result on the trigger wins; then the tag chooses between the
    	// reference alarm's entity (empty tag), the trigger's entity ('managedEntity',
    	// case-insensitive, alarm triggers only) and the group's problem entity ('problemEntity').
    	// An unknown tag or a missing reference alarm ends at the group's problem entity.
    	Event trigger = group.getTriggerEvent();
    	String mapper = pb.getCreationProblemEntityFromMapper(trigger);
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateManagedEntity()", group.getName()+", PE.FromMapper tag="+mapper);
		if (!TagChecker.isEmpty(mapper)) {
	    	String pe = MapperUtils.doMapping(trigger, group, mapper);
	    	if (pe != null && !pe.isEmpty()) return pe;
           	if (LOG.isDebugEnabled())
           		LOG.debug("Mapper  "+mapper+" gives no result on "+trigger);
		}

		String tag = pb.getCreationProblemEntity(trigger);
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "calculateManagedEntity()", group.getName()+", PE tag="+tag);
    	if (TagChecker.isEmpty(tag)) {
    		if (referenceAlarm == null) {
    			try {
					referenceAlarm = pb.calculateReferenceAlarm(group);
				} catch (Exception e) {
					LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
				}
    		}
    		// Returns the reference alarm's entity as it is, null included; no fallback applies on
    		// this path.
    		if (referenceAlarm != null) return referenceAlarm.getOriginatingManagedEntity();
		}
    	else
    	{
    		// A 'managedEntity' tag on a non-alarm trigger falls through to the unsupported-value
    		// log and then to the group's problem entity.
    		if (tag.equalsIgnoreCase("managedEntity") && trigger instanceof Alarm) {
    			return ((Alarm) trigger).getOriginatingManagedEntity();
    		}
    		if (tag.equalsIgnoreCase("problemEntity")) {
    			return group.getProblemEntity();
    		}
	       	if (LOG.isInfoEnabled())
	           	LOG.info("=> Not supported "+pb.getCreationProblemEntityTag()+" tag value:"+tag);
    	}
    	return group.getProblemEntity();
	}


	/**
	 * Calculate problem alarm EventTime according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed EventTime value (in millisecs)
	 */
	public static Long calculateEventTime(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
		// An empty tag takes the reference alarm's time; a selection mode takes a chosen alarm's
		// time; a tag that is not a mode yields nothing. Any null result becomes the group's
		// reference time, so a value is always returned.
		Long ret = null;
    	Event trigger = group.getTriggerEvent();
    	String tagValue = pb.getCreationEventTime(trigger);
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateEventTime()", group.getName()+", EventTime tag="+tagValue);

    	if (TagChecker.isEmpty(tagValue))
    	{
    		if (referenceAlarm == null)
    		{
    			try {
					referenceAlarm = pb.calculateReferenceAlarm(group);
				} catch (Exception e) {
					LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
				}
    		}
    		if (referenceAlarm != null) ret = referenceAlarm.getTimeInMilliseconds();
		}
    	else
    	{
	        SelectionMode selectionMode = TagChecker.extractSelectionMode(tagValue);
	        if (selectionMode != null)
			{
				switch(selectionMode) {
				case HIGHEST :
					ret = computeEventTime(group, HIGHEST_ALARM);
					break;
				case OLDEST :
					ret = computeEventTime(group, OLDEST_ALARM);
					break;
				case LATEST :
					ret = computeEventTime(group, LATEST_ALARM);
					break;
				case TRIGGER :
					// Unlike the other TRIGGER cases, the time is read from any event, whether or
					// not it is an alarm.
					ret = trigger.getTimeInMilliseconds();
					break;
				case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
					ret = computeEventTime(group, HIGHEST_NACK_NCLEARED);
					break;
				case HIGHEST_NON_TERMINATED_NON_CLEARED :
					ret = computeEventTime(group, HIGHEST_NTERMINATED_NCLEARED);
					break;
				}
			}
    	}

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateEventTime()", String.valueOf(ret));
		return (ret!=null)?ret:group.getRefTimeMillisecond();
	}

	private static synchronized Long computeEventTime(Group group, Predicate<Alarm> tester) {
    	checkAlarm(group, tester);
    	return (checked != null) ? checked.getTimeInMilliseconds() : null;
	}

	/**
	 * Compute delay for problem alarm creation from Problem configuration, default is 0 sec (if not indicated or unable to read)
	 * @param trigger
	 * 		the trigger alarm or event used for reference
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		the computed creation delay
	 */
	public static Long computeDelayForCreation(Event trigger, ProblemInterface pb)
	{
		// A missing creation delay becomes 0, meaning no wait; computeDelayForClearance below
		// applies the same rule to the clearance delay.
		Long ret = pb.getCreationDelay(trigger);
		if (ret == null) ret = 0L;
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "computeDelayForCreation()", String.valueOf(ret));
		return ret;
	}

	/**
	 * Calculate problem alarm AlarmType according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed AlarmType value
	 */
	public static AlarmType calculateAlarmType(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
		AlarmType ret = null;
    	Event trigger = group.getTriggerEvent();
    	String tagValue = pb.getCreationAlarmType(trigger);
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateAlarmType()", group.getName()+", AlarmType tag="+tagValue);

    	// The tag is first looked up as an AlarmType value through SearchableEnum and only then
    	// parsed as a selection mode. A result still null is logged and becomes
    	// UNKNOWN_ALARM_TYPE, which is also what an empty tag without a reference alarm yields.
    	if (TagChecker.isEmpty(tagValue)) {
    		if (referenceAlarm == null) {
    			try {
					referenceAlarm = pb.calculateReferenceAlarm(group);
				} catch (Exception e) {
					LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
				}
    		}
    		if (referenceAlarm != null) ret = referenceAlarm.getAlarmType();
		} else {
			ret = SearchableEnum.search(AlarmType.class, tagValue);
			if (ret == null) {
		        SelectionMode selectionMode = TagChecker.extractSelectionMode(tagValue);
		        if (selectionMode != null) {
					switch(selectionMode) {
						case HIGHEST : {
							ret = computeAlarmType(group, HIGHEST_ALARM);
							}
							break;
						case OLDEST :
							ret = computeAlarmType(group, OLDEST_ALARM);
							break;
						case LATEST :
							ret = computeAlarmType(group, LATEST_ALARM);
							break;
						case TRIGGER :
							if (trigger instanceof Alarm) {
								ret = ((Alarm) trigger).getAlarmType();
							}
							break;
						case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
							ret = computeAlarmType(group, HIGHEST_NACK_NCLEARED);
							break;
						case HIGHEST_NON_TERMINATED_NON_CLEARED :
							ret = computeAlarmType(group, HIGHEST_NTERMINATED_NCLEARED);
							break;
				    }
		        }
			}
			if (ret == null)
	           	LOG.warn("=> Invalid AlarmType value:"+tagValue);
		}

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateAlarmType()", String.valueOf(ret));
		return (ret!=null)?ret:AlarmType.UNKNOWN_ALARM_TYPE;
	}

	private static synchronized AlarmType computeAlarmType(Group group, Predicate<Alarm> tester) {
    	checkAlarm(group, tester);
    	return (checked != null) ? checked.getAlarmType() : null;
	}

	/**
	 * Calculate problem alarm AdditionalText according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @param referenceAlarm
	 * 		an alarm used as reference for calculation (can be null)
	 * @return
	 * 		the computed AdditionalText value
	 */
	public static String calculateAdditionalText(Group group, ProblemInterface pb, Alarm referenceAlarm)
	{
    	// Two tags interact: the text tag may name a selection mode, and a non-empty mapper tag is
    	// applied to the chosen alarm instead of copying its additional text. Without a mode the
    	// text tag is used literally unless a mapper is set, in which case the mapper runs on the
    	// reference alarm, or on the trigger when none is found. A null result becomes a fixed
    	// default text.
    	Event trigger = group.getTriggerEvent();
    	String atValue = pb.getCreationAdditionalText(trigger);
    	String atMapper = pb.getCreationAdditionalTextMapper(trigger);
       	if (LOG.isTraceEnabled())
           	LogHelper.enter(LOG, "calculateAdditionalText()", group.getName()+", AT tag="+atValue+", AT.Mapper tag="+atMapper);

    	// An empty mapper is turned into null so the branches below test a single condition.
    	if (atMapper != null && atMapper.isEmpty()) atMapper = null;
    	String ret = null;
    	SelectionMode selectionMode = TagChecker.extractSelectionMode(atValue);
        if (selectionMode != null)
		{
			switch(selectionMode) {

			case HIGHEST :
				ret = computeAdditionalText(group, HIGHEST_ALARM, atMapper);
				break;
			case OLDEST :
				ret = computeAdditionalText(group, OLDEST_ALARM, atMapper);
				break;
			case LATEST :
				ret = computeAdditionalText(group, LATEST_ALARM, atMapper);
				break;
			case TRIGGER :
				if (trigger instanceof Alarm) {
					if (atMapper == null) {
						ret = ((Alarm) trigger).getAdditionalText();
					}
					else {
						ret = MapperUtils.doMapping(trigger, group, atMapper);
					}
				}
				break;
			case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
				ret = computeAdditionalText(group, HIGHEST_NACK_NCLEARED, atMapper);
				break;
			case HIGHEST_NON_TERMINATED_NON_CLEARED :
				ret = computeAdditionalText(group, HIGHEST_NTERMINATED_NCLEARED, atMapper);
				break;
			}
			// When the mode selected no alarm or the mapping gave null, the configured
			// additional-text value is used, but only if a mapper is set; otherwise the default
			// text is returned.
			if (ret == null && atMapper != null) {
				// No more alarm to evaluate, default to mapper...
				ret = pb.getCreationAdditionalTextValue(trigger);
			}
		}
		else {
			// Fixed Text
	    	if (atMapper != null) {
	    		if (referenceAlarm == null) {
	    			try {
						referenceAlarm = pb.calculateReferenceAlarm(group);
					} catch (Exception e) {
						LOG.warn("Cannot calculate ReferenceAlarm:"+e.getMessage());
					}
	    		}
	    		// Falls back to the trigger event when no reference alarm could be calculated.
	    		ret = MapperUtils.doMapping((referenceAlarm!=null)?referenceAlarm:trigger, group, atMapper);
	    	}
	    	else {
		    	ret = atValue;
	    	}
		}

       	if (LOG.isTraceEnabled())
           	LogHelper.exit(LOG, "calculateAdditionalText()", String.valueOf(ret));
		return (ret!=null)?ret:"Problem Default additional text...";
	}

	/**
	 * Returns null when nothing is selected; otherwise the selected alarm's own text, or the
	 * mapper result on it when a mapper is given.
	 */
	private static synchronized String computeAdditionalText(Group group, Predicate<Alarm> tester, String mapper) {
    	checkAlarm(group, tester);
    	if (checked == null) return null;
    	if (mapper == null) return checked.getAdditionalText();
    	return MapperUtils.doMapping(checked, group, mapper);
	}

	/**
	 * Find and return an alarm according to the indicated mode
	 * @param group
	 * 		the group containing problem cause and alarms
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		the computed ReferenceAlarm value
	 */
	public static synchronized Alarm calculateReferenceAlarm(Group group, ProblemInterface pb)
	{
		// Synchronized on the class like the compute helpers, so reading checked right after
		// checkAlarm sees this call's selection. When no mode applies or no alarm qualifies, the
		// trigger is returned if it is an alarm, and for a plain event a new Alarm with only its
		// identifier and source identifier. The result is null only when the trigger is null and
		// no mode yielded an alarm.
		Alarm ret = null;
    	Event trigger = group.getTriggerEvent();
    	String tagValue = pb.getCreationReferenceAlarm(trigger);
        SelectionMode selectionMode = TagChecker.extractSelectionMode(tagValue);
        if (selectionMode != null)
		{
			switch(selectionMode) {

			case HIGHEST :
				checkAlarm(group, HIGHEST_ALARM);
				ret = checked;
				break;
			case OLDEST :
				checkAlarm(group, OLDEST_ALARM);
				ret = checked;
				break;
			case LATEST :
				checkAlarm(group, LATEST_ALARM);
				ret = checked;
				break;
			case TRIGGER :
				if (trigger instanceof Alarm) {
					ret = (Alarm) trigger;
				}
				break;
			case HIGHEST_NON_ACKNOWLEDGED_NON_CLEARED :
				checkAlarm(group, HIGHEST_NACK_NCLEARED);
				ret = checked;
				break;
			case HIGHEST_NON_TERMINATED_NON_CLEARED :
				checkAlarm(group, HIGHEST_NTERMINATED_NCLEARED);
				ret = checked;
				break;
			}
		}
        if (ret == null && trigger != null)
        {
        	if (trigger instanceof Alarm)
        	{
        		ret = (Alarm) trigger;
        	}
        	else
        	{
				if (LOG.isDebugEnabled())
		           	LOG.debug("Creating dummy Alarm with Id and SourceId fields only");
                // A new Alarm is built on each such call; apart from the two identifiers every
                // field keeps its default.
                ret = new Alarm();
                ret.setIdentifier(trigger.getIdentifier());
                ret.setSourceIdentifier(trigger.getSourceIdentifier());
        	}
        }

		return ret;
	}

	public static void calculateOtherAttributes(Action action, Group group, ProblemInterface pb) {
    	Event trigger = group.getTriggerEvent();
    	KeyValues keyValues = getKeyValues(pb, trigger);
		// Each configured value is a mapper evaluated against the trigger and group; when mapping
		// returns null the raw configured text is sent instead, so literal values work too.
		// Example: pair site/X adds command site=X when X maps to nothing.
		for (KeyValue kv : keyValues.getKv()) {
			String value = MapperUtils.doMapping(trigger, group, kv.getValue());
			action.addCommand(kv.getKey(), (value!=null)?value:kv.getValue());
		}
	}

	public static KeyValues getKeyValues(ProblemInterface pb, Event trigger) {

        // Merges two sources in order: the problem's static other-attributes string, then the
        // string in the trigger's passing-filter parameters under the other-attributes tag. Both
        // go through addKeyValue, so a key present in both ends with the trigger-specific value. A
        // trigger with no parameters for the context returns only the static pairs.
        KeyValues ret = new KeyValues();

    	// 1. check the other attributes to add (if present)
    	String otherAttributes = pb.getCreationOtherAttributes();
    	if (!otherAttributes.isEmpty()) {
    		generatePairs(ret, otherAttributes);
    	}

        Map<String, String> filterParams;
    	if (trigger != null) {
            filterParams = (Map<String, String>) trigger.getPassingFiltersParams().get(pb.getContextName());
            if (filterParams == null) return ret;
	        // 2. check the other attributes (tag) to add (if present)
	        otherAttributes = filterParams.get(pb.getCreationOtherAttributesTag());
	    	if (otherAttributes != null && !otherAttributes.isEmpty()) {
	    		generatePairs(ret, otherAttributes);
	    	}
    	}
		return ret;
	}

	private static void generatePairs(KeyValues ret, String s)
	{
		// Example: 'sev/M1 . host/M2' yields sev with M1 and host with M2. A part without '/'
		// throws on kvs[1] and is skipped with a debug message; segments after a second '/' are
		// ignored; parts with an empty key or mapper are dropped.
		String[] keyValues = s.split(INTERNAL_SEPARATOR_PATTERN);
		for (String kv : keyValues) {
			try {
				String[] kvs = kv.split("/");
				String key = kvs[0].trim();
				String mapper = kvs[1].trim();
		    	if (LOG.isDebugEnabled())
	               	LOG.debug("Adding Key:"+key+"="+mapper);

				if (key != null && !key.isEmpty() && mapper != null && !mapper.isEmpty()) {
					addKeyValue(ret, key, mapper);
				}
			}
			catch (Exception e)
            {
	        	if (LOG.isDebugEnabled())
               	LOG.debug("Cannot parse correctly a key/value for part of tag: "+kv);
			}
		}
	}

	private static void addKeyValue(KeyValues keyValues, String key, String value) {
		// Replaces the value of an existing key in place, keeping its position, and otherwise
		// appends; later duplicates therefore overwrite earlier ones.
		List<KeyValue> kvList = keyValues.getKv();
		for (KeyValue kv : kvList) {
			if (kv.getKey().equals(key)) {
				kv.setValue(value);
				return;
			}
		}
		KeyValue kv = new KeyValue();
		kv.setKey(key);
		kv.setValue(value);
		kvList.add(kv);
	}

	//   *******************************
 	//   *					         *
 	//   *       Creation / Clearance  *
	//   *                             *
 	//   *******************************

    /**
     * Reset problem alarm from the group attaching N.
     *
     * @param scenario
     *      the working memory
     * @param group
     *      the group.
     */
	public static void resetProblemAlarm(Scenario scenario, Group group) {
        // Downgrades the current problem alarm to Qualifier.No and refreshes its navigation before
        // the group drops the reference, since both steps need the alarm; does nothing when the
        // group has none.
        Alarm pa = group.getProblemAlarm();
        if (pa != null)
        {
			scenario.getGroups().setSetAs(group, pa, Qualifier.No);
	        PD_Service_Navigation.needNavigationUpdate(scenario, pa);
	        group.setProblemAlarm(null);
		}
       
     }

	/**
	 * Compute delay for problem alarm clearance from Problem configuration, default is 0 sec (if not indicated or unable to read)
	 * @param trigger
	 * 		the trigger alarm or event used for reference
	 * @param pb
	 * 		the problem definition
	 * @return
	 * 		the computed clearance delay
	 */
	public static Long computeDelayForClearance(Event trigger, ProblemInterface pb)
	{
		Long ret = pb.getClearanceDelay(trigger);
		if (ret == null) ret = 0L;
       	if (LOG.isTraceEnabled())
           	LogHelper.method(LOG, "computeDelayForClearance()", String.valueOf(ret));
		return ret;
	}

    /**
     * Reassigns all alarms of one group to one another.
     *
     * @param sourcePA
     *      the source problem alarm of the group from which alarms shall be reassigned from.
     * @param targetPA
     *      the target problem alarm of the group to which alarms should be reassigned.
	 * @throws	Exception 
     */
	public static void inheritsGroupEvents(Alarm sourcePA, Alarm targetPA) throws Exception {
    	
       	LogHelper.method(LOG, "inheritsGroupEvents()", "sourcePA=" + (sourcePA != null ? sourcePA.getIdentifier() : null) + ", targetPA=" + (targetPA != null ? targetPA.getIdentifier() : null));

        // The scenario is taken from ScenarioThreadLocal for the current thread rather than passed
        // in.
        Scenario scenario = ScenarioThreadLocal.getScenario();
        
        if (sourcePA == null) {
            throw new UcaException(String.format("Reassignment failed because source PA was not (yet or anymore?) in working memory"));
        }
        if (targetPA == null) {
            throw new UcaException(String.format("Reassignment failed because target PA was not (yet or anymore?) in working memory"));
        }
        	
        // Each alarm must currently be the problem alarm of some group; otherwise a UcaException
        // naming the alarm is thrown and nothing is moved.
        Group sourceGroup = scenario.getGroups().getGroupOfAProblemAlarm(sourcePA);
        Group targetGroup = scenario.getGroups().getGroupOfAProblemAlarm(targetPA);
        
        // If the source PA is not a PA of any group anymore, then we can not reassign anything 
        if (sourceGroup == null) {
            throw new UcaException(String.format("Reassignment failed because source PA [%s] is not (yet or anymore?) PA of any group", sourcePA != null ? sourcePA.getIdentifier() : null));
        }
        
        // If the target PA is not a PA of any group anymore, then we can not reassign anything 
        if (targetGroup == null) {
            throw new UcaException(String.format("Reassignment failed because target PA [%s] is not (yet or anymore?) PA of any group", targetPA != null ? targetPA.getIdentifier() : null));
        }
        
        inheritsGroupEvents(sourceGroup, targetGroup);
	}

    /**
     * Reassigns all alarms of one group to one another.
     *
     * @param sourceGroup
     *      the source group from which alarms shall be reassigned from.
     * @param targetGroup
     *      the target group to which alarms should be reassigned.
	 * @throws	Exception 
     */
	public static void inheritsGroupEvents(Group sourceGroup, Group targetGroup) throws Exception {

        LogHelper.method(LOG, "inheritsGroupEvents()", "sourceGroup=" + sourceGroup.getName() + ", targetGroup=" + targetGroup.getName());

        // All inheritance flags are fixed locals; only topology reports are excluded, so every
        // other kind of member is carried over.
        boolean inheritsProblemAlarms    = true;
        boolean inheritsTriggerAlarms    = true;
        boolean inheritsTriggerEvents    = true;
        boolean inheritsSubAlarms        = true;
        boolean inheritsSubEvents        = true;
        boolean inheritsInheritedAlarms  = true;
        boolean inheritsInheritedEvents  = true;
        boolean inheritsTopologyReport = false;

        Set<Alarm> inheritedAlarms = new HashSet<>(); // Use a Set to avoid duplicate if a PA is also a trigger alarm
        Set<Event> inheritedEvents = new HashSet<>(); // Use a Set to avoid duplicate

        // Use an additional variable to keep changes in a set. Update target group
        // will only be done after iterating in the source group to free the source group for iterating
        Function<Alarm, Boolean> addInheritedAlarm = new Function <Alarm, Boolean> ()
        {
            @Override
            public Boolean apply(Alarm a)
            {
                // Members the target already holds as inherited are skipped so they are not
                // attached twice; the Boolean result is not used by the calls below.
                if (!PD_AlarmRecognition.isSetAsInheritedAlarm(a, targetGroup)) {
                    return inheritedAlarms.add(a);
                }
                return false;
            }
        };
        // Use an additional variable to keep changes in a set. Update target group
        // will only be done after iterating in the source group to free the source group for iterating
        Function<Event, Boolean> addInheritedEvent = new Function <Event, Boolean> ()
        {
            @Override
            public Boolean apply(Event e)
            {
                if (!PD_EventRecognition.isSetAsInheritedEvent(e, targetGroup) &&
                        (inheritsTopologyReport || !(e instanceof TopologyContextReport))) {
                    return inheritedEvents.add(e);
                }
                return false;
            }
        };

        // Order of collection: the source problem alarm, then its trigger, then sub and inherited
        // alarms, then sub and inherited events.
        if (inheritsProblemAlarms && sourceGroup.getProblemAlarm() != null) {
            addInheritedAlarm.apply(sourceGroup.getProblemAlarm());
        }

        // A trigger that is an alarm joins the alarm set; any other trigger joins the event set.
        if (sourceGroup.getTriggerEvent() instanceof Alarm) {
            if (inheritsTriggerAlarms) addInheritedAlarm.apply((Alarm)sourceGroup.getTriggerEvent());
        }
        else {
            if (inheritsTriggerEvents) addInheritedEvent.apply(sourceGroup.getTriggerEvent());
        }

        // Copies into a new list so the source group's own collections are only read while
        // iterating; an alarm is carried over when the source group holds it as a sub-alarm or as
        // an inherited alarm.
        List<Alarm> sourceAlarms = new ArrayList<>(sourceGroup.getAlarmList());
        sourceAlarms.addAll(sourceGroup.getInheritedAlarmList());
        for (Alarm sourceAlarm : sourceAlarms) {
            if ( (inheritsSubAlarms && (PD_AlarmRecognition.isSetAsSubAlarm(sourceAlarm, sourceGroup))) ||
                 (inheritsInheritedAlarms && (PD_AlarmRecognition.isSetAsInheritedAlarm(sourceAlarm, sourceGroup))) ) {
                addInheritedAlarm.apply(sourceAlarm);
            }
        }

        // Events follow the same rule: sub-events and inherited events of the source group, read
        // from a copied list.
        List<Event> sourceEvents = new ArrayList<>(sourceGroup.getEventList());
        sourceEvents.addAll(sourceGroup.getInheritedEventsMap().values());
        for (Event sourceEvent : sourceEvents) {
            if ( (inheritsSubEvents && (PD_EventRecognition.isSetAsSubEvent(sourceEvent, sourceGroup))) ||
                 (inheritsInheritedEvents && (PD_EventRecognition.isSetAsInheritedEvent(sourceEvent, sourceGroup))) ) {
                addInheritedEvent.apply(sourceEvent);
            }
        }

        // Once iterating over the source groups is done, we can update now the target group.
        if (inheritedAlarms.isEmpty() && inheritedEvents.isEmpty()) {
            LOG.info("No new alarms or events to inherits.");
        }
        else {
            if (!inheritedAlarms.isEmpty()) {
                for (Alarm alarm : inheritedAlarms) {
                    LOG.info("Reassigning alarm [{}] as inherited alarm of [{}]", alarm.getIdentifier(), targetGroup.getName());
                }
                // Alarms are attached to the target in one batch call, while events are attached
                // one at a time.
                PD_Process.attachInheritedAlarmsToGroup (inheritedAlarms, targetGroup);
            }
            if (!inheritedEvents.isEmpty()) {
                for (Event sourceSubEvent : inheritedEvents) {
                    LOG.info("Reassigning event [{}] as inherited event of [{}]", sourceSubEvent.getIdentifier(), targetGroup.getName());
                    PD_Process.attachInheritedEventToGroup (sourceSubEvent, targetGroup);
                }
            }
        }
    }

}

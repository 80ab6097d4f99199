package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.services.IM_Service_Cache;
import com.hp.uca.expert.vp.common.services.IM_Service_InternalAlarm;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing Problem Alarm flagged as Internal
 */
public final class PD_Service_InternalProblemAlarm {
    /**
     * LOG
     */
    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_InternalProblemAlarm.class);

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_InternalProblemAlarm() {
        // Calm down Sonar
    }

    /**
     * Check if group creation criteria is satisfied in case the Problem Alarm created is marked as internal
     *
     * @param pCandidateGroup candidate group
     * @param pProblem problem instance that will be used for analysis
     * @return <b>true</b> if candidate group can be flagged as a problem
     */
    public static boolean checkCreationCriteria(Group pCandidateGroup, ProblemInterface pProblem) {
        // Whether the alarm is internal is decided by the trigger event of the group, not by any
        // other member.
        Event triggerEvent = pCandidateGroup.getTriggerEvent();
        return pProblem.isInternalAlarm(triggerEvent);
    }

    /**
     * Request conversion of the given Alarm into a public Problem Alarm
     *
     * @param internalProblemAlarm Problem Alarm to convert
     * @return <b>true</b> if Problem Alarm can be converted to public Problem Alarm
     */
    public static boolean askForConversionToPublicProblemAlarm(final Alarm internalProblemAlarm) {
        LogHelper.method(LOG, "askForConversionToPublicProblemAlarm()",
                internalProblemAlarm.getIdentifier());

        boolean resultConversion;
        // An alarm that is already public is refused, so calling this twice does not queue a
        // second conversion.
        if (IM_Service_InternalAlarm.isPublicNotNull(internalProblemAlarm)) {
            LOG.warn("Trying to convert to public an already public PA [{}]", internalProblemAlarm.getIdentifier());
            resultConversion = false;
        } else {
            Scenario scenario = ScenarioThreadLocal.getScenario();
            // The problem alarm is looked up through the groups of the current thread's scenario,
            // so this must run on a scenario thread.
            Group group = scenario.getGroups().getGroupOfAProblemAlarm(internalProblemAlarm);
            if (group != null) {
                /** Read a custom delay to configure the conversion, if defined */
                Long customDelay = 0L;

                // Only ProblemDefault problems compute a custom delay; other problem types convert
                // with a delay of 0.
                if (group.getProblemContext().getProblem() instanceof ProblemDefault) {
                    ProblemDefault problem = (ProblemDefault) group.getProblemContext().getProblem();

                    customDelay = problem.computeDelayForInternalProblemAlarmConversion(group.getTriggerEvent(), group);
                }
                // Recording the request time here is what later lets
                // cancelInternalAlarmPendingConversion detect a pending request.
                group.initInternalProblemAlarmConversionTimeAndDelay(customDelay);
                // Conversion is requested on the group's problem alarm, which is the same alarm
                // the group was found for.
                IM_Service_InternalAlarm.requestPublicConversion(group.getProblemAlarm());


                /** Add alarm into watchdog so that, if conversion hasn't been done at expiration time,
                 * the detection time computed is still valid */
                try {
                    // A null computed delay is treated as 0, so the watchdog item fires
                    // immediately instead of the unboxing throwing.
                    Integer watchdogItem = scenario.createWatchdogItem(customDelay == null ? 0L : customDelay.longValue(), group,
                            false, "Internal ProblemAlarm conversion delay for group " + group.getName(), true);
                    // The item id is cached per group so that a cancel can delete it later.
                    IM_Service_Cache.setInternalAlarmWatchdogItem(group, watchdogItem);
                } catch (WatchdogItemException e) {
                    // A watchdog failure is only logged; the conversion request stands and true is
                    // still returned.
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(e.getMessage());
                    }
                }

                resultConversion = true;
            } else {
                resultConversion = false;
                // The null guard here never matters, because a null alarm would already have
                // failed earlier in this method.
                LOG.error("Failed to convert internal PA [{}] to public because PA is not attached to a group",
                        internalProblemAlarm != null ? internalProblemAlarm.getIdentifier() : null);
            }
        }
        return resultConversion;
    }

    /**
     * Cancel a pending conversion request for group's Internal Problem Alarm
     *
     * @param scenario scenario containing the group to treat
     * @param group group to treat
     * @return id of watchdog item used to manage the problem conversion delay, <code>null</code> in case no conversion
     * was pending for the group passed in parameter
     */
    public static Integer cancelInternalAlarmPendingConversion(Scenario scenario, Group group) {
        // A null request time means no conversion is pending, so nothing is cancelled and null is
        // returned.
        if (group.getInternalProblemAlarmConversionRequestTime() != null) {
            LogHelper.method(LOG, "cancelInternalAlarmPendingConversion()", (
                            group.getProblemAlarm() != null ? group.getProblemAlarm().getIdentifier() : "no PA") + " @ "
                            + group.getName());

            IM_Service_InternalAlarm.cancelPublicConversion(group.getProblemAlarm());
            // Both fields are cleared together so that a later call sees no pending conversion.
            group.setInternalProblemAlarmConversionRequestTime(null);
            group.setInternalProblemAlarmConversionDelay(null);

            /** Remove alarm from watchdog */
            Integer watchdogItem = IM_Service_Cache.getInternalAlarmWatchdogItem(group);
            // The cached id may be absent, for example if watchdog creation failed when the
            // conversion was requested.
            if (watchdogItem != null) {
                scenario.deleteWatchdogItem(watchdogItem);
                IM_Service_Cache.setInternalAlarmWatchdogItem(group, null);
            }
            // The id is returned even though the item has already been deleted and uncached.
            return watchdogItem;
        } else {
            return null;
        }
    }
}

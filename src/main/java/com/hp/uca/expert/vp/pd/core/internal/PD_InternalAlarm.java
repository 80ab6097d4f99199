package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.services.IM_Service_InternalAlarm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal problem alarm management.
 */
public final class PD_InternalAlarm {

    private static final Logger LOG = LoggerFactory.getLogger(PD_InternalAlarm.class);

    /**
     * Default constructor.
     */
    private PD_InternalAlarm() {
    }

    /**
     * Converts a private/internal problem alarm attached to a local problem group.
     * This method is to be called when the module wants to make the alarm visible to the publish endpoint.
     * 
     * This functions calls the following functions:
     * -# PD_Process::createProblemAlarm.
     * -# IM_Service_InternalAlarm::requestPublicConversion.
     * 
     * @param internalProblemAlarm
     *            The internal problem alarm to process.
     * @return true if the requested conversion has been performed, false if nothing happened (the PA is already public or not attached to any group)
     */
    public static boolean convertToPublicProblemAlarm(final Alarm internalProblemAlarm) {
        LogHelper.method(LOG, "convertToPublicProblemAlarm()", internalProblemAlarm.getIdentifier());
        boolean ret = false;

        // A PA that is already public is left untouched and the method returns false.
        if (IM_Service_InternalAlarm.isPublicNotNull(internalProblemAlarm)) {
            LOG.warn("Trying to convert to public an already public PA [{}]", internalProblemAlarm.getIdentifier());
        } else {

            final Scenario scenario = ScenarioThreadLocal.getScenario();

            final Group group = scenario.getGroups().getGroupOfAProblemAlarm(internalProblemAlarm);
            if (group != null) {
                LOG.info("Converting to public the internal PA [{}] for the group [{}]",
                        internalProblemAlarm.getIdentifier(), group.getName());

                // Public conversion of the internal PA
                IM_Service_InternalAlarm.requestPublicConversion(group.getProblemAlarm());
                // Delete the public conversion parameters from the group object
                group.setInternalProblemAlarmConversionRequestTime(null);
                // Clearing the request time makes isItTimeForInternalProblemAlarmConversion return
                // false from now on, so the conversion is not triggered again.
                group.setInternalProblemAlarmConversionDelay(null);

                // Publish the converted alarm if required
                PD_Process.createProblemAlarm(group, false);

                ret = true;
            } else {
                LOG.error("Failed to convert internal PA [{}] to public because PA is not attached to a group",
                        internalProblemAlarm.getIdentifier());
            }
        }

        return ret;
    }

    /**
     * Check if it is time to convert the internal problem alarm of the group to a public one.
     * 
     * @param group
     *            The problem group.
     * 
     * @return true if it is the time for inner PA public conversion, false otherwise.
     */
    public static boolean isItTimeForInternalProblemAlarmConversion(final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isItTimeForInternalProblemAlarmConversion()", group.toString());
        }

        // First we verify if the group is containing an internal PA and if a request to convert it to public PA have been done
        final Alarm problemAlarm = group.getProblemAlarm();
        final Long requestTime = group.getInternalProblemAlarmConversionRequestTime();
        // A missing delay counts as 0, so the conversion becomes due as soon as the request time
        // is reached.
        final Long conversionDelay = group.getInternalProblemAlarmConversionDelay() != null ? group
                .getInternalProblemAlarmConversionDelay().longValue() : 0L;

        LOG.debug("isItTimeForInternalProblemAlarmConversion() : RequestTime={}, ConversionDelay={}",
                requestTime, conversionDelay);

        // Both an internal PA and a recorded request time are needed; without either the result is
        // false.
        boolean ret = problemAlarm instanceof InternalAlarm && requestTime != null;
        if (!ret) {
            LOG.debug("No internal PA, or no request time => No public conversion");
        } else {
            // Then we check if the request delay has already elapsed
            ret = System.currentTimeMillis() >= requestTime + conversionDelay;
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isItTimeForInternalProblemAlarmConversion()", String.valueOf(ret));
        }
        return ret;
    }
}

package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.common.services.IM_Service_InternalAlarm;
import com.hp.uca.expert.vp.common.services.IM_Service_Navigation;
import com.hp.uca.expert.vp.pd.core.internal.PD_Navigation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation business services
 */
public final class PD_Service_Navigation {
    /**
     * LOG
     */
    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_Navigation.class);

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_Navigation() {
        // Calm down sonar
    }

    /**
     * Define tag value for navigation tree update
     *
     * @param scenario in which the tag has to be set
     * @param event Event check
     */
    public static void needNavigationUpdate(Scenario scenario, Event event) {
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "needNavigationUpdate()", event.getIdentifier());
        }
        // Non-alarm events are always flagged. Alarms are flagged only when isPublicNotNull holds,
        // so internal problem alarms are kept out of the navigation update.
        if (!(event instanceof Alarm) || IM_Service_InternalAlarm.isPublicNotNull((Alarm)event)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Requesting Event navigation [%s]", event.getIdentifier()));
            }
            IM_Service_Navigation.setNavigationUpdate(scenario, event);
        }
    }

    /**
     * Reset tag value for navigation tree update
     *
     * @param scenario in which the tag has to be reset
     * @param event Event check
     */
    public static void resetNavigationUpdate(Scenario scenario, Event event) {
        if (LOG.isTraceEnabled()) {
            LogHelper.method(LOG, "resetNavigationUpdate()", event.getIdentifier());
        }
        IM_Service_Navigation.resetNavigationUpdate(scenario, event);
    }

    /**
     * Mark Problem Alarm attached to a group for navigation update
     *
     * @param scenario scenario in which the group is defined
     * @param group group needing navigation update
     */
    public static void needProblemAlarmNavigationUpdate(Scenario scenario, Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "requestProblemAlarmNavigationUpdate()", group.getName());
        }

        // Only a problem alarm that already carries a NeedNavigationUpdate var is flagged again;
        // the var's value is not inspected, only its presence.
        if (group.getProblemAlarm() != null && group.getProblemAlarm().getVar().get("NeedNavigationUpdate") != null) {
            needNavigationUpdate(scenario, group.getProblemAlarm());
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "requestProblemAlarmNavigationUpdate()");
        }
    }

    /**
     * Create a Qualifier for an Alarm from Alarm content
     *
     * @param alarm Alarm to analyse
     * @return Qualifier instance
     */
    public static Qualifier computeNavigationQualifier(Alarm alarm) {
        // Both overloads delegate to PD_Navigation. Overload resolution uses the static type, so
        // an Alarm held in an Event variable gets an EventQualifier.
        return PD_Navigation.computeNewNavigationQualifier(alarm);
    }

    /**
     * Create an EventQualifier for an Event from Event content
     *
     * @param event Event to analyse
     * @return EventQualifier instance
     */
    public static EventQualifier computeNavigationQualifier(Event event) {
        return PD_Navigation.computeNewNavigationQualifier(event);
    }
}

package com.hp.uca.expert.vp.common.services;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.scenario.Scenario;

/**
 * Stand-in for the shared library's navigation service. It flags events whose navigation
 * qualifier must be sent again; a reset flag stays present, marking an event that takes part in
 * navigation.
 */
public final class IM_Service_Navigation {

    private static final String NEED_NAVIGATION_UPDATE = "NeedNavigationUpdate";

    private IM_Service_Navigation() {
    }

    /** Marks the event as needing a navigation update. */
    public static void setNavigationUpdate(Scenario scenario, Event event) {
        event.getVar().put(NEED_NAVIGATION_UPDATE, Boolean.TRUE);
    }

    /** Marks the event's navigation update as done. */
    public static void resetNavigationUpdate(Scenario scenario, Event event) {
        event.getVar().put(NEED_NAVIGATION_UPDATE, Boolean.FALSE);
    }
}

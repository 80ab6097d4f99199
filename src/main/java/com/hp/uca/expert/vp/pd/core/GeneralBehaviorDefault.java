package com.hp.uca.expert.vp.pd.core;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.vp.pd.config.MainPolicy;

/**
 * General behaviour shared by the scenario's problems: the main policy and how the topology
 * unique id of an event's source is computed.
 */
public class GeneralBehaviorDefault {

    /**
     * Final. The main policy is changed in place through its setters and never replaced.
     */
    private final MainPolicy mainPolicy = new MainPolicy();

    /**
     * @return the main policy.
     */
    public MainPolicy getMainPolicy() {
        return mainPolicy;
    }


    /**
     * @param event the event whose topology records are looked up.
     * @return the unique id of the event's source in the topology: its source identifier.
     */
    public String computeSourceUniqueId(Event event) {
        // No topology records are read. The source identifier is returned as it is, null included.
        return event.getSourceIdentifier();
    }
}

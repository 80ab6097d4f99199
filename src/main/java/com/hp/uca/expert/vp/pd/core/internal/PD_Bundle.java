package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.vp.pd.services.PD_Service_Group;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundles management.
 */
public class PD_Bundle {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Bundle.class);

    /**
     * Default constructor.
     */
    private PD_Bundle() {
    }

    /**
     * Check if the group is a family master.
     * 
     * For the group of a family, only the higher local group can be a bundle parent.
     * 
     * For other group the Problem default implementation is kept.
     * 
     * @param group
     *            the group
     * 
     * @return true if the group is a bundle parent, false otherwise
     */
    public static boolean isBundleMasterGroup(final Group group) {
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isBundleHigherGroup()", group.toString());
        }

        // Groups outside any family default to true, so every non-family group stays a possible
        // bundle master.
        boolean ret = true;
        if (PD_Service_Group.isGroupPartOfAFamily(group)) {
            // A family group is master only when no higher group in the same family holds a
            // prevailing problem alarm; any such group makes this return false.
            final Collection<Group> higherGroups = PD_Service_Group.isThereHigherPrevailingPbAlarmInSameFamily(group);
            ret = higherGroups.isEmpty();
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isBundleHigherGroup()", String.valueOf(ret));
        }
        return ret;
    }
}

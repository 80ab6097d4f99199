package com.hp.uca.expert.vp.common.util;

import com.hp.uca.expert.vp.im.config.SelectionMode;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;

/**
 * Stand-in for the shared library's tag checker.
 */
public final class TagChecker {

    private TagChecker() {
    }

    /** @return true when the tag value is null or blank */
    public static boolean isEmpty(String tagValue) {
        return tagValue == null || tagValue.trim().isEmpty();
    }

    /** @return the severity named by the tag value, null when none */
    public static PerceivedSeverity extractSeverity(String tagValue) {
        return SearchableEnum.search(PerceivedSeverity.class, tagValue);
    }

    /** @return the selection mode named by the tag value, null when none */
    public static SelectionMode extractSelectionMode(String tagValue) {
        return SearchableEnum.search(SelectionMode.class, tagValue);
    }
}

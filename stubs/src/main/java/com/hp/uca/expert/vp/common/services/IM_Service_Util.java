package com.hp.uca.expert.vp.common.services;

/**
 * Stand-in for the shared library's utility service.
 */
public final class IM_Service_Util {

    private IM_Service_Util() {
    }

    /**
     * @return the text between the first startTag and the next endTag, null when value is null or
     *         either tag is missing
     */
    public static String extractSubString(String value, String startTag, String endTag) {
        if (value == null) {
            return null;
        }
        final int start = value.indexOf(startTag);
        if (start < 0) {
            return null;
        }
        final int from = start + startTag.length();
        final int end = value.indexOf(endTag, from);
        return (end < 0) ? null : value.substring(from, end);
    }
}

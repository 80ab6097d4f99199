package com.hp.uca.expert.vp.common.services;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;

/**
 * Stand-in for the shared library's internal alarm service.
 */
public final class IM_Service_InternalAlarm {

    private static final String PUBLIC_CONVERSION = "PublicConversion";

    private IM_Service_InternalAlarm() {
    }

    /** @return true when the alarm is not null and not internal */
    public static boolean isPublicNotNull(Alarm alarm) {
        return alarm != null && !(alarm instanceof InternalAlarm);
    }

    /** @return true when the alarm is null or public */
    public static boolean isPublicOrNull(Alarm alarm) {
        return alarm == null || isPublicNotNull(alarm);
    }

    /** @return true when the alarm is internal and its public conversion was asked */
    public static boolean isInternalBeingConverted(Alarm alarm) {
        return alarm instanceof InternalAlarm && Boolean.TRUE.equals(alarm.getVar().get(PUBLIC_CONVERSION));
    }

    /** Flags an internal alarm as asked for public conversion; other alarms are left alone. */
    public static void requestPublicConversion(Alarm alarm) {
        if (alarm instanceof InternalAlarm) {
            alarm.getVar().put(PUBLIC_CONVERSION, Boolean.TRUE);
        }
    }

    /** Removes the public conversion flag. */
    public static void cancelPublicConversion(Alarm alarm) {
        if (alarm != null) {
            alarm.getVar().remove(PUBLIC_CONVERSION);
        }
    }
}

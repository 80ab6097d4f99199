package com.hp.uca.expert.vp.common.services;

import com.hp.uca.expert.alarm.Alarm;

/**
 * Stand-in for the shared library's alarm recognition service. It reads the recognition key
 * "&lt;trigger&gt;id&lt;/trigger&gt;&lt;group&gt;name&lt;/group&gt;" that a created problem
 * alarm carries in a custom field. Services that recognise alarms extend it.
 */
public class IM_Service_AlarmRecognition {

    /** For subclasses only. */
    protected IM_Service_AlarmRecognition() {
    }

    /** @return the value of the alarm's custom field, null when the field name is null or unset */
    protected static String extractValueFromRecognitionKey(Alarm alarm, String customField) {
        return (customField == null) ? null : alarm.getCustomFields().get(customField);
    }

    /** @return the trigger identifier of the recognition key, null when absent */
    protected static String extractTrigger(String fieldContainingKey) {
        return IM_Service_Util.extractSubString(fieldContainingKey, "<trigger>", "</trigger>");
    }

    /** @return the group name of the recognition key, null when absent */
    protected static String extractGroup(String fieldContainingKey) {
        return IM_Service_Util.extractSubString(fieldContainingKey, "<group>", "</group>");
    }
}

package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's X.733 alarm type. The kind of fault an alarm reports.
 */
public enum AlarmType {
    UNKNOWN_ALARM_TYPE, COMMUNICATIONS_ALARM, QUALITY_OF_SERVICE_ALARM, PROCESSING_ERROR_ALARM,
    EQUIPMENT_ALARM, ENVIRONMENTAL_ALARM
}

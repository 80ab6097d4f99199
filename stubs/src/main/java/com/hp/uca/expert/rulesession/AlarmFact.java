package com.hp.uca.expert.rulesession;

import com.hp.uca.expert.alarm.Alarm;

/**
 * Stand-in for the engine's alarm fact. It wraps an alarm found in the working memory.
 */
public class AlarmFact {

    private final Alarm alarm;

    public AlarmFact(Alarm alarm) { this.alarm = alarm; }

    public Alarm getAlarm() { return alarm; }
}

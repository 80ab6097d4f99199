package com.hp.uca.expert.vp.common.actions;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;

/**
 * Stand-in for the shared library's common action factory.
 */
public final class CommonFactory {

    private CommonFactory() {
    }

    /**
     * @return the group's problem alarm, else its trigger when it is an alarm, else null
     */
    public static Alarm getSelectedAlarm(Group group) {
        if (group.getProblemAlarm() != null) {
            return group.getProblemAlarm();
        }
        final Event trigger = group.getTriggerEvent();
        return (trigger instanceof Alarm) ? (Alarm) trigger : null;
    }
}

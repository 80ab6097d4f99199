package com.hp.uca.expert.vp.common.util;

import com.hp.uca.expert.alarm.Alarm;

/**
 * Stand-in for the shared library's alarm consumer. It is an operation on an alarm that also
 * receives a caller-supplied context.
 *
 * @param <T> the context type
 */
@FunctionalInterface
public interface AlarmConsumer<T> {

    /** Performs the operation on the alarm with the context. */
    void accept(Alarm alarm, T context);
}

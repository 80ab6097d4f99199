package com.hp.uca.expert.instancemapper;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the engine's instance mapper. A mapper names a property: "group.x" reads property x
 * of the group, any other name reads that property of the event (through its getX or isX getter,
 * or for an alarm its custom field of that name when no getter exists).
 */
public final class MapperUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MapperUtils.class);
    private static final String GROUP_PREFIX = "group.";

    private MapperUtils() {
    }

    /** Returns the mapped value as text, or null when the property is missing or null. */
    public static String doMapping(Event event, Group group, String mapper) {
        if (mapper == null || mapper.isEmpty()) {
            return null;
        }
        Object value;
        if (mapper.startsWith(GROUP_PREFIX)) {
            String property = mapper.substring(GROUP_PREFIX.length());
            value = group == null ? null : readProperty(group, property);
        } else if (event == null) {
            value = null;
        } else {
            value = readProperty(event, mapper);
            if (value == null && event instanceof Alarm && findGetter(event, mapper) == null) {
                value = ((Alarm) event).getCustomFields().get(mapper);
            }
        }
        return value == null ? null : String.valueOf(value);
    }

    /** Maps a property of the alarm alone; same as doMapping(alarm, null, mapper). */
    public static String doMapping(Alarm alarm, String mapper) {
        return doMapping(alarm, null, mapper);
    }

    /** Tells whether the mapped text is set and is not "false" (case ignored). */
    public static boolean isMapping(Event event, Group group, String mapper) {
        String text = doMapping(event, group, mapper);
        return text != null && !text.isEmpty() && !"false".equalsIgnoreCase(text);
    }

    private static Object readProperty(Object target, String property) {
        Method getter = findGetter(target, property);
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(target);
        } catch (ReflectiveOperationException e) {
            LOG.debug("Cannot read property [{}] of [{}]", property, target, e);
            return null;
        }
    }

    private static Method findGetter(Object target, String property) {
        if (property.isEmpty()) {
            return null;
        }
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                return target.getClass().getMethod(prefix + suffix);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }
}

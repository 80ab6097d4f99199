package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.vp.common.util.TagChecker;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the alarms of a group that the problem's Exclude tags exclude.
 */
public final class PD_Service_Exclusion {

    private static final Logger LOG = LoggerFactory.getLogger(PD_Service_Exclusion.class);

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_Exclusion() {
    }

    /**
     * Mark the alarm with the "Exclude" var when the Exclude mappers of the group's problem exclude
     * it, and with "ExcludeFromWM" when the Exclude.FromWM mappers do: an alarm is excluded when
     * the Mapper or the Match.Mapper maps on it, or when a NoMatch.Mapper does not.
     *
     * @param group
     *            the group of the alarm.
     * @param alarm
     *            the alarm.
     */
    public static void markAlarmForPossibleExclusion(Group group, Alarm alarm) {
        // Assumes the group's context is a ProblemContext.
        final ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();
        final Event trigger = group.getTriggerEvent();
        // The mappers are read from the group's trigger, so every alarm of a group is judged by
        // the trigger's tags. The two marks are independent, so an alarm can get both.
        mark(group, alarm, "Exclude", pb.getExcludeMapper(trigger), pb.getExcludeMatchMapper(trigger), pb.getExcludeNoMatchMapper(trigger));
        mark(group, alarm, "ExcludeFromWM", pb.getExcludeFromWMMapper(trigger), pb.getExcludeFromWMMatchMapper(trigger),
                pb.getExcludeFromWMNoMatchMapper(trigger));
    }

    private static void mark(Group group, Alarm alarm, String var, String mapper, String matchMapper, String noMatchMapper) {
        // An empty NoMatch mapper must exclude nothing; the emptiness check keeps it from counting
        // as a non-match.
        if (matches(group, alarm, mapper) || matches(group, alarm, matchMapper)
                || (!TagChecker.isEmpty(noMatchMapper) && !MapperUtils.isMapping(alarm, group, noMatchMapper))) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Alarm [%s] marked %s in group [%s]", alarm.getIdentifier(), var, group.getName()));
            }
            // Marks are only ever set to TRUE here and never removed, so an alarm that stops
            // matching keeps its earlier mark.
            alarm.getVar().put(var, Boolean.TRUE);
        }
    }

    private static boolean matches(Group group, Alarm alarm, String mapper) {
        return !TagChecker.isEmpty(mapper) && MapperUtils.isMapping(alarm, group, mapper);
    }
}

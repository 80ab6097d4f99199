/*
 * Checks PD_Service_ProblemAlarm.inheritsGroupEvents, which moves the content of a source problem
 * alarm's group into a target problem alarm's group. Both groups are built through
 * problemAlarmFor, so each has a problem alarm before the call. The tests then read the target's
 * inherited alarm and event maps and its Inherited roles. They also check the GROUP action that
 * links the moved alarms to the target's problem alarm. The last test expects UcaException when
 * either side is null or is not the problem alarm of a group.
 */
package com.hp.uca.expert.vp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.hp.uca.common.exception.UcaException;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The alarms of the group of one problem alarm are attached to the group of another as
 * inherited.
 */
public class InheritanceTest extends PdTestSupport {

    @Test
    public void problemAlarmTriggerAndSubAlarmsOfTheSourceGroupAreInheritedByTheTarget() throws Exception {
        Alarm sourceTrigger = alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm");
        Alarm sourcePa = problemAlarmFor(sourceTrigger);
        Alarm sourceSub = handOver(alarm("A2", "NE1", PerceivedSeverity.MINOR, "SubAlarm"));
        Alarm targetPa = problemAlarmFor(alarm("B1", "NE2", PerceivedSeverity.MAJOR, "Trigger"));
        // The target is the NE2 group, opened by B1.
        Group target = group("NE2");
        // Counts the actions sent so far, so that only the actions caused by the inheritance are
        // checked.
        int sent = scenario.getActions().size();

        PD_Service_ProblemAlarm.inheritsGroupEvents(sourcePa, targetPa);

        for (Alarm alarm : List.of(sourcePa, sourceTrigger, sourceSub)) {
            // The source's problem alarm, trigger and sub-alarm each get the Inherited role in the
            // target group.
            assertEquals(alarm.getIdentifier(), Qualifier.Inherited, scenario.getGroups().getSetAs(target, alarm));
        }
        assertEquals(Set.of("A1", "A2", sourcePa.getIdentifier()), target.getInheritedAlarmsMap().keySet());
        List<Action> history = scenario.getActions().subList(sent, scenario.getActions().size());
        // One inheritance sends exactly one GROUP action, whatever the number of moved alarms.
        assertEquals(1, history.stream().filter(action -> action.getActionReference().equals("GROUP")).count());
        Action group = actions("GROUP").get(actions("GROUP").size() - 1);
        assertEquals(targetPa.getIdentifier(), group.getCommand("ParentId"));
        // ChildId repeats once for each moved alarm; collecting the values into a set makes the
        // comparison ignore their order.
        assertEquals(Set.of("A1", "A2", sourcePa.getIdentifier()), new TreeSet<>(values(group, "ChildId")));
    }

    @Test
    public void inheritedAlarmsAndEventsArePassedOnByTheNextInheritance() throws Exception {
        Alarm firstPa = problemAlarmFor(alarm("A1", "NE1", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Event event = new Event();
        event.setIdentifier("E1");
        event.setSourceIdentifier("NE1");
        event.setTimeInMilliseconds(System.currentTimeMillis());
        passes(event, "P", "SubEvent");
        // The entity mapper is given through the filter's parameters, so the event's source NE1
        // puts it with the alarms of NE1.
        param(event, "P", "ProblemEntity.Mappers", "sourceIdentifier");
        handOver(event);
        Alarm secondPa = problemAlarmFor(alarm("B1", "NE2", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        Alarm thirdPa = problemAlarmFor(alarm("C1", "NE3", PerceivedSeverity.MAJOR, "Trigger", "SubAlarm"));
        // The first inheritance moves A1, its problem alarm and event E1 into the NE2 group.
        PD_Service_ProblemAlarm.inheritsGroupEvents(firstPa, secondPa);

        PD_Service_ProblemAlarm.inheritsGroupEvents(secondPa, thirdPa);

        Group third = group("NE3");
        // The second inheritance passes on what NE2 had inherited together with NE2's own alarms,
        // giving A1, the first problem alarm, B1 and the second problem alarm.
        assertEquals(Set.of("A1", firstPa.getIdentifier(), "B1", secondPa.getIdentifier()), third.getInheritedAlarmsMap().keySet());
        assertEquals(Set.of("E1"), third.getInheritedEventsMap().keySet());
    }

    @Test
    public void inheritanceNeedsTwoProblemAlarmsOfGroups() {
        Alarm targetPa = problemAlarmFor(alarm("B1", "NE2", PerceivedSeverity.MAJOR, "Trigger"));
        // A1 is handed over with no roles, so it opens no group and is no problem alarm.
        Alarm noProblemAlarm = handOver(alarm("A1", "NE1", PerceivedSeverity.MAJOR));

        assertThrows(UcaException.class, () -> PD_Service_ProblemAlarm.inheritsGroupEvents(null, targetPa));
        assertThrows(UcaException.class, () -> PD_Service_ProblemAlarm.inheritsGroupEvents(noProblemAlarm, targetPa));
        assertThrows(UcaException.class, () -> PD_Service_ProblemAlarm.inheritsGroupEvents(targetPa, noProblemAlarm));
    }
}

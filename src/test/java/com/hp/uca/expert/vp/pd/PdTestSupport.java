package com.hp.uca.expert.vp.pd;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.actions.temip.TeMIPActionsFactory;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.core.internal.ProblemDetection;
import com.hp.uca.expert.vp.pd.core.internal.ProblemsImpl;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.mediation.action.client.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;

/**
 * Plays the host for the tests: a scenario with problem "P" (a ProblemDefault configured by tags,
 * one group per managed entity), alarms handed to ProblemDetection, and the actions it sends.
 */
public abstract class PdTestSupport {

    /**
     * The custom field that carries the group key. CREATE actions set it, and the returned problem
     * alarm copies it.
     */
    protected static final String KEY_FIELD = "UserText";

    protected Scenario scenario;

    protected ProblemsImpl problems;

    protected ProblemDefault problem;

    @Before
    public void setUpScenario() {
        scenario = new Scenario();
        problems = new ProblemsImpl();
        scenario.setProblems(problems);
        // The thread-local is set before the first problem, because the ProblemDetection entry
        // points take no scenario argument.
        ScenarioThreadLocal.setScenario(scenario);
        problem = newProblem("P");
    }

    /** A problem of the scenario with one group per managed entity and the actions factory. */
    protected ProblemDefault newProblem(String name) {
        ProblemDefault p = new ProblemDefault(name);
        p.getTags().put("ProblemEntity.Mappers", "originatingManagedEntity");
        // The last argument tells internal actions (true) from public ones (false).
        TeMIPActionsFactory actions = new TeMIPActionsFactory("Actions", KEY_FIELD, false);
        p.getSupportedActions().put("default", actions);
        p.getSupportedTroubleTicketActions().put("default", actions);
        p.getSupportedInternalActions().put("default", new TeMIPActionsFactory("Internal", KEY_FIELD, true));
        problems.addProblem(p);
        return p;
    }

    /** An alarm of the managed entity that passed the filter of problem "P" with the given roles. */
    protected Alarm alarm(String id, String managedEntity, PerceivedSeverity severity, String... roles) {
        return alarmOf("P", id, managedEntity, severity, roles);
    }

    /** An alarm of the managed entity that passed the filter of the problem with the given roles. */
    protected Alarm alarmOf(String problemName, String id, String managedEntity, PerceivedSeverity severity, String... roles) {
        Alarm alarm = new Alarm();
        alarm.setIdentifier(id);
        // Equals the "default" key under which the actions factories are registered.
        alarm.setSourceIdentifier("default");
        alarm.setOriginatingManagedEntity(managedEntity);
        alarm.setPerceivedSeverity(severity);
        // Probable cause and text differ per id, so a test can tell which alarm an attribute came
        // from, for example "pc-A6".
        alarm.setProbableCause("pc-" + id);
        alarm.setAdditionalText("text-" + id);
        alarm.setTimeInMilliseconds(System.currentTimeMillis());
        // With no roles the alarm passes no filter and joins no group.
        if (roles.length > 0) {
            passes(alarm, problemName, roles);
        }
        return alarm;
    }

    /** The event passes the filter of the problem with the given roles. */
    protected static void passes(Event event, String problemName, String... roles) {
        // The filter list and its tags are set together. A problem in the list with no tags would
        // have no roles.
        event.getPassingFilters().add(problemName);
        event.getPassingFiltersTags().put(problemName, new HashSet<>(Arrays.asList(roles)));
    }

    /** A tag value given by the filter the event passed for the problem. */
    @SuppressWarnings("unchecked")
    protected static void param(Event event, String problemName, String tag, String value) {
        ((Map<String, String>) event.getPassingFiltersParams().computeIfAbsent(problemName, k -> new HashMap<String, String>())).put(tag, value);
    }

    /** Hands a new alarm or event to ProblemDetection, as the engine does. */
    protected <T extends Event> T handOver(T event) {
        // The event goes into the session before ProblemDetection sees it.
        scenario.getSession().insert(event);
        if (event instanceof Alarm) {
            ProblemDetection.onNewAlarm((Alarm) event);
        } else {
            ProblemDetection.onNewEvent(event);
        }
        return event;
    }

    /** The actions sent with that reference (CREATE, CLEAR, HANDLE...). */
    protected List<Action> actions(String reference) {
        List<Action> ret = new ArrayList<>();
        for (Action action : scenario.getActions()) {
            if (action.getActionReference().equals(reference)) {
                ret.add(action);
            }
        }
        return ret;
    }

    /** The alarm system's answer to a CREATE action: the problem alarm, handed to ProblemDetection. */
    protected Alarm returnCreatedAlarm(Action create) {
        Alarm pa = new Alarm();
        // Each CREATE has its own action id, so each returned problem alarm has a distinct
        // identifier.
        pa.setIdentifier("PA-" + create.getActionId());
        pa.setSourceIdentifier(create.getCommand("SourceId"));
        pa.setPerceivedSeverity(PerceivedSeverity.valueOf(create.getCommand("PerceivedSeverity")));
        pa.setTimeInMilliseconds(System.currentTimeMillis());
        // The copied key ties the returned alarm to the group that asked for it.
        pa.getCustomFields().put(KEY_FIELD, create.getCommand(KEY_FIELD));
        return handOver(pa);
    }

    /** The role of the alarm in the group. */
    protected Qualifier role(Group group, Alarm alarm) {
        return scenario.getGroups().getSetAs(group, alarm);
    }

    /** The only group of the scenario. */
    protected Group onlyGroup() {
        List<Group> groups = new ArrayList<>(scenario.getGroups().getAllGroups());
        org.junit.Assert.assertEquals(1, groups.size());
        return groups.get(0);
    }

    /** The group of problem "P" for the managed entity. */
    protected Group group(String managedEntity) {
        return group("P", managedEntity);
    }

    protected Group group(String problemName, String managedEntity) {
        // Entities are lower-cased as in the group names, so "NE1" looks up "<p>P</p><e>ne1</e>".
        // Returns null when there is no such group.
        List<Group> groups = new ArrayList<>(scenario.getGroups().getGroup("<p>" + problemName + "</p><e>" + managedEntity.toLowerCase() + "</e>"));
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** Lets the clock move past a delay (the plug-in measures delays with the system clock). */
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Fires the due watchdog items, as the engine does. */
    protected void fireWatchdogItems() {
        // Only expired items are taken; the others wait for a later call.
        for (Group group : scenario.takeExpiredWatchdogItems()) {
            ProblemDetection.onGroupCheck(group);
        }
    }

    /** The one action sent with that reference (fails when there is not exactly one). */
    protected Action onlyAction(String reference) {
        List<Action> sent = actions(reference);
        org.junit.Assert.assertEquals(reference + " actions: " + sent, 1, sent.size());
        return sent.get(0);
    }

    /** Hands the trigger over, then answers the CREATE it caused: the problem alarm of its group. */
    protected Alarm problemAlarmFor(Alarm trigger) {
        handOver(trigger);
        List<Action> creates = actions("CREATE");
        // The last CREATE is used, because groups built earlier may have sent their own.
        return returnCreatedAlarm(creates.get(creates.size() - 1));
    }

    /** All values of the command in the action (AlarmId, ChildId... may repeat). */
    protected static List<String> values(Action action, String command) {
        List<String> ret = new ArrayList<>();
        action.getCommands().stream().filter(c -> c.getName().equals(command)).forEach(c -> ret.add(c.getValue()));
        return ret;
    }
}

/*
 * Drives problem detection from a script file. main reads each non-comment line, splits it into
 * words and passes them to play, which builds problems, creates or changes alarms, or sleeps and
 * then checks the groups whose watchdog expired. After every line, playAlarmSystem acts as the
 * alarm system: it replays each newly recorded action from the played cursor and feeds the results
 * back to ProblemDetection as new alarms or changes, repeating until a pass finds nothing more.
 * All steps share one scenario, which the constructor sets on the calling thread before anything
 * else runs. print dumps its groups, problem alarms and actions at the end.
 */
package com.hp.uca.expert.vp.pd.example;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.rulesession.AlarmFact;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.actions.temip.TeMIPActionsFactory;
import com.hp.uca.expert.vp.pd.core.ProblemDefault;
import com.hp.uca.expert.vp.pd.core.internal.ProblemDetection;
import com.hp.uca.expert.vp.pd.core.internal.ProblemsImpl;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.PerceivedSeverity;
import com.hp.uca.expert.x733alarm.ProblemState;
import com.hp.uca.mediation.action.client.Action;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part, and no more: builds a scenario with the problems of an input file (each a
 * ProblemDefault configured by tags), hands the file's alarms and changes to ProblemDetection, fires
 * the due watchdog items, plays the alarm system for the actions sent, and prints the groups, the
 * problem alarms and the actions.
 *
 * Input lines: "problem NAME Tag=value...", "alarm ID [PROBLEM:Role+Role...] [me=|severity=|pc=|text=|source=value...]",
 * "clear ID", "ack ID", "terminate ID", "wait MILLISECONDS"; "#" starts a comment.
 */
public final class ExampleHost {

    /**
     * Custom field name given to both actions factories and copied from a CREATE command onto the
     * alarm it makes; print treats every alarm fact carrying it as a problem alarm.
     */
    private static final String KEY_FIELD = "UserText";

    private final Scenario scenario = new Scenario();

    private final ProblemsImpl problems = new ProblemsImpl();

    /**
     * Identifiers passed to handOver so far. handOver inserts into the session and playAlarmSystem
     * rescans all session facts on each pass, so this set keeps an internal alarm from being
     * handed over twice.
     */
    private final Set<String> handedOver = new HashSet<>();

    /**
     * Index in scenario.getActions() of the next action to replay; the list is read by position
     * across calls, so actions already replayed are not replayed again.
     */
    private int played;

    private ExampleHost() {
        scenario.setProblems(problems);
        // ProblemDefault.getScenario reads this thread-local, so problems see this scenario on the
        // thread that built the host, here the main thread.
        ScenarioThreadLocal.setScenario(scenario);
    }

    public static void main(String[] args) throws Exception {
        // A level given on the command line is kept; otherwise only warnings, such as
        // ProblemDefault's notes on unparsable tag values, are logged.
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        final ExampleHost host = new ExampleHost();
        // args[0] must name the script; the comment check runs on the untrimmed line, so "#"
        // starts a comment only in the first column.
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                host.play(line.trim().split("\\s+"));
            }
        }
        host.print();
    }

    private void play(String[] words) throws InterruptedException {
        // Any command other than problem, alarm and wait falls to the default branch and is
        // applied to an existing alarm.
        switch (words[0]) {
            case "problem":
                final ProblemDefault problem = new ProblemDefault(words[1]);
                for (String tag : Arrays.copyOfRange(words, 2, words.length)) {
                    // Splits at the first "=", so "Escalation.Mark.Value=a=b" stores key
                    // "Escalation.Mark.Value" with value "a=b"; a word with no "=" makes
                    // substring(0, -1) throw.
                    problem.getTags().put(tag.substring(0, tag.indexOf('=')), tag.substring(tag.indexOf('=') + 1));
                }
                // One factory is registered as both the normal and the trouble-ticket actions
                // under "default", which ProblemDefault.pick falls back to for any source
                // identifier; internal problem alarms get a separate factory.
                final TeMIPActionsFactory actions = new TeMIPActionsFactory("Actions", KEY_FIELD, false);
                problem.getSupportedActions().put("default", actions);
                problem.getSupportedTroubleTicketActions().put("default", actions);
                problem.getSupportedInternalActions().put("default", new TeMIPActionsFactory("Internal", KEY_FIELD, true));
                problems.addProblem(problem);
                break;
            case "alarm":
                newAlarm(words);
                break;
            case "wait":
                // Real time passes, so "wait 6000" after a 5000 ms Creation.Delay lets that
                // watchdog expire before the expired items are taken and each group is checked.
                Thread.sleep(Long.parseLong(words[1]));
                for (Group group : scenario.takeExpiredWatchdogItems()) {
                    ProblemDetection.onGroupCheck(group);
                }
                break;
            default:
                // Looked up by identifier among alarms already inserted into the session; every
                // command other than clear and ack, "terminate" or a misspelling alike, terminates
                // the alarm.
                final Alarm alarm = scenario.getSession().findAlarmInMap(words[1]).getAlarm();
                if ("clear".equals(words[0])) {
                    alarm.setNetworkState(NetworkState.CLEARED);
                } else if ("ack".equals(words[0])) {
                    alarm.setOperatorState(OperatorState.ACKNOWLEDGED);
                } else {
                    alarm.setOperatorState(OperatorState.TERMINATED);
                }
                ProblemDetection.onAlarmChange(alarm);
        }
        // Runs after every command so that the actions it caused, and those they cause in turn,
        // are replayed before the next line.
        playAlarmSystem();
    }

    private void newAlarm(String[] words) {
        final Alarm alarm = new Alarm();
        alarm.setIdentifier(words[1]);
        alarm.setSourceIdentifier("default");
        alarm.setTimeInMilliseconds(System.currentTimeMillis());
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            // Splits on the first "=" or ":", so "severity=MAJOR" sets the severity, and
            // "P1:CandidateEvent+X" makes P1 a passing filter with roles {CandidateEvent, X},
            // which ProblemDefault.isMatchingCandidateEventCriteria reads. A word with neither
            // sign has no kv[1] and throws.
            final String[] kv = word.split("[=:]", 2);
            switch (kv[0]) {
                case "me" -> alarm.setOriginatingManagedEntity(kv[1]);
                case "severity" -> alarm.setPerceivedSeverity(PerceivedSeverity.valueOf(kv[1]));
                case "pc" -> alarm.setProbableCause(kv[1]);
                case "text" -> alarm.setAdditionalText(kv[1]);
                case "source" -> alarm.setSourceIdentifier(kv[1]);
                default -> {
                    alarm.getPassingFilters().add(kv[0]);
                    alarm.getPassingFiltersTags().put(kv[0], new HashSet<>(Arrays.asList(kv[1].split("\\+"))));
                }
            }
        }
        handOver(alarm);
    }

    private void handOver(Alarm alarm) {
        // The identifier is recorded first so the facts scan skips it, and the alarm enters the
        // session before ProblemDetection is told of it.
        handedOver.add(alarm.getIdentifier());
        scenario.getSession().insert(alarm);
        ProblemDetection.onNewAlarm(alarm);
    }

    /**
     * The alarm system: a CREATE comes back as a new alarm, an internal alarm put into the session
     * too; clear, terminate, acknowledge and handle change their target and come back as a change.
     */
    private void playAlarmSystem() {
        // Repeats until a full pass replays no action and hands over no internal alarm, since each
        // handed-over alarm may record further actions.
        boolean more = true;
        while (more) {
            more = false;
            final List<Action> actions = scenario.getActions();
            while (played < actions.size()) {
                // The cursor moves before the action is handled and the size is re-read on each
                // turn, so actions recorded while handling this one are replayed in the same pass.
                final Action action = actions.get(played++);
                more = true;
                if ("CREATE".equals(action.getActionReference())) {
                    handOver(createdAlarm(action));
                    continue;
                }
                // Without an AlarmId command, or when the lookup finds nothing, the action is
                // skipped but still counts as replayed.
                final AlarmFact target = action.getCommand("AlarmId") == null ? null : scenario.getSession().findAlarmInMap(action.getCommand("AlarmId"));
                if (target == null) {
                    continue;
                }
                final Alarm alarm = target.getAlarm();
                switch (action.getActionReference()) {
                    case "CLEAR" -> alarm.setNetworkState(NetworkState.CLEARED);
                    case "TERMINATE" -> alarm.setOperatorState(OperatorState.TERMINATED);
                    case "ACK" -> alarm.setOperatorState(OperatorState.ACKNOWLEDGED);
                    case "HANDLE" -> {
                        alarm.setProblemState(ProblemState.HANDLED);
                        alarm.setProblemInformation(action.getCommand("TroubleTicketId"));
                    }
                    // Any other reference changes nothing, so no change is reported.
                    default -> {
                        continue;
                    }
                }
                ProblemDetection.onAlarmChange(alarm);
            }
            // Internal alarms that the actions put into the session are found here and handed over
            // like new alarms, which calls for another pass.
            for (Object fact : scenario.getSession().getFacts()) {
                if (fact instanceof InternalAlarm && !handedOver.contains(((Alarm) fact).getIdentifier())) {
                    handOver((Alarm) fact);
                    more = true;
                }
            }
        }
    }

    /**
     * Builds the alarm a CREATE action asks for; action id 7 gives "PA-7", and a missing or
     * unknown PerceivedSeverity command makes valueOf throw.
     */
    private static Alarm createdAlarm(Action action) {
        final Alarm alarm = new Alarm();
        alarm.setIdentifier("PA-" + action.getActionId());
        alarm.setSourceIdentifier(action.getCommand("SourceId"));
        alarm.setTimeInMilliseconds(System.currentTimeMillis());
        alarm.setOriginatingManagedEntity(action.getCommand("ManagedEntity"));
        alarm.setProbableCause(action.getCommand("ProbableCause"));
        alarm.setAdditionalText(action.getCommand("AdditionalText"));
        alarm.setPerceivedSeverity(PerceivedSeverity.valueOf(action.getCommand("PerceivedSeverity")));
        alarm.getCustomFields().put(KEY_FIELD, action.getCommand(KEY_FIELD));
        return alarm;
    }

    private void print() {
        System.out.println("== Groups");
        // Each group line shows its problem alarm or "none", followed by each alarm and event with
        // the role getSetAs reports for it in that group.
        for (Group group : scenario.getGroups().getAllGroups()) {
            System.out.println(group.getName() + "  problem alarm: " + (group.getProblemAlarm() == null ? "none" : group.getProblemAlarm().getIdentifier()));
            for (Alarm alarm : group.getAlarmList()) {
                System.out.println("    " + alarm.getIdentifier() + "  " + scenario.getGroups().getSetAs(group, alarm));
            }
            for (Event event : group.getEventList()) {
                System.out.println("    " + event.getIdentifier() + "  " + scenario.getGroups().getSetAs(group, event));
            }
        }
        System.out.println("== Problem alarms");
        for (Object fact : scenario.getSession().getFacts()) {
            if (fact instanceof Alarm && ((Alarm) fact).getCustomFields().get(KEY_FIELD) != null) {
                final Alarm pa = (Alarm) fact;
                System.out.println(pa.getIdentifier() + "  " + pa.getPerceivedSeverity() + "  " + pa.getNetworkState() + "  " + pa.getCustomFields().get(KEY_FIELD));
            }
        }
        System.out.println("== Actions");
        for (Action action : scenario.getActions()) {
            System.out.println(action);
        }
    }
}

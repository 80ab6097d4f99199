package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.vp.pd.core.GeneralBehaviorDefault;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.core.internal.ProblemInfo;
import com.hp.uca.expert.vp.pd.core.internal.ProblemsImpl;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import java.util.List;

/**
 * Access to the scenario's problem settings and to the problem infos kept on an event.
 */
public final class PD_Service_Util {

    /**
     * The trailing dot separates the prefix from the problem name, so problem "P" stores under
     * "ProblemInfos.P" and each problem keeps its own infos on the same event.
     */
    private static final String PROBLEM_INFOS_VAR = "ProblemInfos.";

    /** Dummy constructor to prevent instantiation. */
    private PD_Service_Util() {
    }

    /**
     * @return the general behaviour of the scenario's problems.
     */
    public static GeneralBehaviorDefault retrieveGeneralBehaviorDefault(Scenario scenario) {
        // Assumes the scenario's Problems is a ProblemsImpl; any other implementation throws
        // ClassCastException.
        return ((ProblemsImpl) scenario.getProblems()).getGeneralBehavior();
    }

    /**
     * @return the scenario's default problem, used where no problem is given.
     */
    static ProblemInterface retrieveProblemDefault(Scenario scenario) {
        return ((ProblemsImpl) scenario.getProblems()).getDefaultProblem();
    }

    /**
     * @return the problem infos stored on the event for the problem, null when not yet computed.
     */
    @SuppressWarnings("unchecked")
    public static List<ProblemInfo> retrieveProblemInfosFromEventLocalVariable(ProblemContext problemContext, Event event) {
        // Unchecked cast: anything stored under this key must be a List<ProblemInfo>.
        return (List<ProblemInfo>) event.getVar().get(PROBLEM_INFOS_VAR + problemContext.getName());
    }

    /**
     * Store the problem infos of the event for the problem.
     */
    public static void storeProblemInfosInEventLocalVariable(ProblemContext problemContext, Event event, List<ProblemInfo> problemInfos) {
        event.getVar().put(PROBLEM_INFOS_VAR + problemContext.getName(), problemInfos);
    }
}

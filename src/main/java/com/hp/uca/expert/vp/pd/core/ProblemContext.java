package com.hp.uca.expert.vp.pd.core;

import com.hp.uca.expert.problem.BasicProblem;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

/**
 * The engine's view of a problem: its name and the problem instance.
 */
public class ProblemContext extends BasicProblem {

    /**
     * @param name the problem name, the key of the problem in the events' passing filters.
     * @param problem the problem instance.
     */
    public ProblemContext(String name, ProblemInterface problem) {
        // The name is the key under which events carry this problem's filter parameters and roles.
        super(name, problem);
    }

    /**
     * @return the problem instance.
     */
    @Override
    public ProblemInterface getProblem() {
        // The cast holds for the instance given to the constructor, which must be a
        // ProblemInterface.
        return (ProblemInterface) super.getProblem();
    }

    /**
     * @return the class of the problem instance.
     */
    public Class<?> getProblemClass() {
        // This is the runtime class, so a subclass of ProblemDefault reports its own class.
        return getProblem().getClass();
    }
}

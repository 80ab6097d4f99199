package com.hp.uca.expert.problem;

/**
 * Stand-in for the engine's problem context. It pairs a problem name with the object that defines
 * the problem.
 */
public class BasicProblem {

    private final String name;
    private final Object problem;

    /** Creates the context of the named problem. */
    public BasicProblem(String name, Object problem) {
        this.name = name;
        this.problem = problem;
    }

    public String getName() { return name; }

    /** Returns the object that defines the problem. */
    public Object getProblem() { return problem; }
}

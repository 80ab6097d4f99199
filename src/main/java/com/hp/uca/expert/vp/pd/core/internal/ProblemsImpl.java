package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.expert.problem.Problems;
import com.hp.uca.expert.vp.pd.core.GeneralBehaviorDefault;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The problems of a scenario: their contexts by name, the general behaviour, the default problem
 * (the first one added) and the groups room.
 */
public class ProblemsImpl implements Problems {

    /**
     * Insertion order is kept, so a problem added again under the same context name replaces the
     * stored context but keeps its original position.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    private final GeneralBehaviorDefault generalBehavior = new GeneralBehaviorDefault();

    private final GroupsRoom groupsRoom = new GroupsRoom();

    private ProblemInterface defaultProblem;

    @Override
    public Map<String, Object> getMap() {
        return map;
    }

    /**
     * Add a problem under the name of its context.
     */
    public void addProblem(ProblemInterface problem) {
        map.put(problem.getProblemContext().getName(), problem.getProblemContext());
        // Only the first problem added becomes the default; later additions never replace it.
        if (defaultProblem == null) {
            defaultProblem = problem;
        }
    }

    public GeneralBehaviorDefault getGeneralBehavior() {
        return generalBehavior;
    }

    public ProblemInterface getDefaultProblem() {
        return defaultProblem;
    }

    GroupsRoom getGroupsRoom() {
        return groupsRoom;
    }
}

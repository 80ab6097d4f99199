package com.hp.uca.expert.problem;

import java.util.Map;

/**
 * Stand-in for the engine's problem registry. It maps each problem name to its problem context.
 */
public interface Problems {

    /** Returns the problems by name. */
    Map<String, Object> getMap();
}

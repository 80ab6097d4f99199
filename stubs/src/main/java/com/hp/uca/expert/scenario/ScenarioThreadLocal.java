package com.hp.uca.expert.scenario;

/**
 * Stand-in for the engine's current-scenario holder. It keeps the scenario the current thread
 * works for.
 */
public final class ScenarioThreadLocal {

    private static final ThreadLocal<Scenario> SCENARIO = new ThreadLocal<>();

    private ScenarioThreadLocal() {
    }

    /** Returns the current thread's scenario, or null. */
    public static Scenario getScenario() {
        return SCENARIO.get();
    }

    /** Sets the current thread's scenario. */
    public static void setScenario(Scenario scenario) {
        SCENARIO.set(scenario);
    }
}

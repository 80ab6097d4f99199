package com.hp.uca.expert.scenario;

/**
 * Stand-in for the engine's scenario status. A scenario turns Degraded when a processing error is
 * reported.
 */
public enum ScenarioStatus {
    Running, Degraded
}

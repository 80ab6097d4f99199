package com.hp.uca.expert.group;

/**
 * Stand-in for the engine's alarm role in a group. An alarm has one role per group.
 */
public enum Qualifier implements QualifierInterface {
    Trigger, SubAlarm, Candidate, ProblemAlarm, Inherited, No
}

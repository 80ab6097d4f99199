package com.hp.uca.expert.event;

/**
 * Stand-in for the engine's filterable marker. Anything a problem's tags can be evaluated on.
 */
public interface Filterable {
}

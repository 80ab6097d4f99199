package com.hp.uca.expert.group;

/**
 * Stand-in for the engine's qualifier marker. Common type of the roles sent for history navigation.
 */
public interface QualifierInterface {
}

package com.hp.uca.expert.x733alarm;

/**
 * Stand-in for the engine's attribute change. It records one attribute's old and new value.
 */
public class AttributeChange {

    private final String name;
    private final String oldValue;
    private final String newValue;

    public AttributeChange(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() { return name; }
    public String getOldValue() { return oldValue; }
    public String getNewValue() { return newValue; }

    @Override
    public String toString() {
        return name + ": " + oldValue + " -> " + newValue;
    }
}

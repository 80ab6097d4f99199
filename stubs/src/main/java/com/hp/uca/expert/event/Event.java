package com.hp.uca.expert.event;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine's event. It carries the identity and time of an incoming event, the
 * problems whose filters it passed with their tags and parameters, and its local variables.
 */
public class Event implements Filterable, Cloneable {

    private String identifier;
    private String sourceIdentifier;
    private long timeInMilliseconds;
    private boolean aboutToBeRetracted;
    private Set<String> passingFilters = new LinkedHashSet<>();
    private Map<String, Set<String>> passingFiltersTags = new HashMap<>();
    private Map<String, Object> passingFiltersParams = new HashMap<>();
    private Map<String, Object> var = new HashMap<>();

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String value) { identifier = value; }

    public String getSourceIdentifier() { return sourceIdentifier; }
    public void setSourceIdentifier(String value) { sourceIdentifier = value; }

    public long getTimeInMilliseconds() { return timeInMilliseconds; }
    public void setTimeInMilliseconds(long value) { timeInMilliseconds = value; }

    public boolean isAboutToBeRetracted() { return aboutToBeRetracted; }
    public void setAboutToBeRetracted(boolean value) { aboutToBeRetracted = value; }

    /** Returns the names of the problems whose filters the event passed (mutable). */
    public Set<String> getPassingFilters() { return passingFilters; }

    /** Returns, per problem name, the role tags the event passed, e.g. "Trigger" (mutable). */
    public Map<String, Set<String>> getPassingFiltersTags() { return passingFiltersTags; }

    /** Returns, per problem name, a Map&lt;String,String&gt; of tag name to tag value (mutable). */
    public Map<String, Object> getPassingFiltersParams() { return passingFiltersParams; }

    /** Returns the event's local variables (mutable). */
    public Map<String, Object> getVar() { return var; }

    /** Returns a copy of the event whose collections are new copies. */
    @Override
    public Event clone() throws CloneNotSupportedException {
        Event copy = (Event) super.clone();
        copy.passingFilters = new LinkedHashSet<>(passingFilters);
        copy.passingFiltersTags = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : passingFiltersTags.entrySet()) {
            copy.passingFiltersTags.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
        copy.passingFiltersParams = new HashMap<>(passingFiltersParams);
        copy.var = new HashMap<>(var);
        return copy;
    }

    @Override
    public String toString() {
        return identifier;
    }
}

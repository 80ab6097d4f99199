package com.hp.uca.expert.report;

import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine's topology context report. It is an event listing, per topology unique
 * id, the context items found, each with its root-cause and sub-root-cause alarms.
 */
public class TopologyContextReport extends Event {

    private final Map<String, Map<String, TopologyContextItem>> contextMapByUniqueId =
            new LinkedHashMap<>();

    /** Returns the items per unique id, each map keyed by item id (mutable). */
    public Map<String, Map<String, TopologyContextItem>> getContextMapByUniqueId() {
        return contextMapByUniqueId;
    }

    /** Returns a new map of the item lists per unique id. */
    public Map<String, List<TopologyContextItem>> getContextsByUniqueId() {
        Map<String, List<TopologyContextItem>> contexts = new LinkedHashMap<>();
        contextMapByUniqueId.forEach((id, items) -> contexts.put(id, new ArrayList<>(
                items.values())));
        return contexts;
    }

    /** Returns the items of the unique id, case ignored (empty list when none). */
    public List<TopologyContextItem> getContextItems(String uniqueId) {
        List<TopologyContextItem> ret = new ArrayList<>();
        contextMapByUniqueId.forEach((id, items) -> {
            if (id.equalsIgnoreCase(uniqueId)) {
                ret.addAll(items.values());
            }
        });
        return ret;
    }

    /** One topology context with its root-cause alarms. */
    public static class TopologyContextItem {

        private final Collection<Alarm> rootCauses = new ArrayList<>();
        private final Collection<Alarm> subRootCauses = new ArrayList<>();

        /** Returns the root-cause alarms (mutable). */
        public Collection<Alarm> getRootCauses() {
            return rootCauses;
        }

        /** Returns the sub-root-cause alarms (mutable). */
        public Collection<Alarm> getSubRootCauses() {
            return subRootCauses;
        }
    }
}

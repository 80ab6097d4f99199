package com.hp.uca.expert.scenario;

import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Groups;
import com.hp.uca.expert.problem.Problems;
import com.hp.uca.expert.rulesession.RuleSession;
import com.hp.uca.expert.topology.query.result.DbRecord;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;
import com.hp.uca.mediation.action.client.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the engine's scenario. It owns the group registry, the working memory, the
 * problems, the actions sent, the watchdog items that wake groups up later, the topology records
 * and the scenario status.
 */
public class Scenario {

    private static final Logger LOG = LoggerFactory.getLogger(Scenario.class);

    private final Groups groups = new Groups();
    private final RuleSession session = new RuleSession(groups);
    private final List<Action> actions = new ArrayList<>();
    private final Map<Integer, WatchdogItem> watchdogItems = new LinkedHashMap<>();
    private final Map<String, List<DbRecord>> topologyRecords = new HashMap<>();
    private Problems problems;
    private ScenarioStatus status = ScenarioStatus.Running;
    private int lastWatchdogId;

    public Groups getGroups() { return groups; }

    public RuleSession getSession() { return session; }

    public Problems getProblems() { return problems; }
    public void setProblems(Problems value) { problems = value; }

    /** Records an action of the scenario. */
    public void addAction(Action action) {
        actions.add(action);
    }

    /** Returns the actions in the order added (copy). */
    public List<Action> getActions() { return new ArrayList<>(actions); }

    /** Sets the status and logs the reason. */
    public void setStatus(String message, ScenarioStatus status) {
        this.status = status;
        if (status == ScenarioStatus.Degraded) {
            LOG.warn("Scenario degraded: {}", message);
        } else {
            LOG.info("Scenario status {}: {}", status, message);
        }
    }

    public ScenarioStatus getStatus() { return status; }

    /** Schedules the group to be checked after delay milliseconds and returns the new item id. */
    public synchronized Integer createWatchdogItem(long delay, Group group, boolean flag1,
            String description, boolean flag2) throws WatchdogItemException {
        if (group == null) {
            throw new WatchdogItemException("No group for watchdog item: " + description);
        }
        Integer id = ++lastWatchdogId;
        watchdogItems.put(id, new WatchdogItem(System.currentTimeMillis() + delay, group));
        LOG.debug("Watchdog item {} in {} ms: {}", id, delay, description);
        return id;
    }

    public synchronized void deleteWatchdogItem(Integer watchdogItemId) {
        watchdogItems.remove(watchdogItemId);
    }

    /** Removes the items due now or earlier and returns their groups, in creation order. */
    public synchronized List<Group> takeExpiredWatchdogItems() {
        long now = System.currentTimeMillis();
        List<Group> expired = new ArrayList<>();
        for (Iterator<WatchdogItem> it = watchdogItems.values().iterator(); it.hasNext();) {
            WatchdogItem item = it.next();
            if (item.dueTime() <= now) {
                expired.add(item.group());
                it.remove();
            }
        }
        return expired;
    }

    /** Returns the topology records per source unique id (mutable). */
    public Map<String, List<DbRecord>> getTopologyRecords() { return topologyRecords; }

    private record WatchdogItem(long dueTime, Group group) {
    }
}

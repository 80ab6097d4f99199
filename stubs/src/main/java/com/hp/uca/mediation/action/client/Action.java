package com.hp.uca.mediation.action.client;

import com.hp.uca.mediation.action.exception.UcaActionExecutionException;
import com.hp.uca.mediation.action.exception.UcaActionInitializationException;
import com.hp.uca.mediation.action.jaxws.ActionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the engine's mediation action. It collects the commands of one request to the
 * alarm system and records when it is sent; the mediation server itself is not rebuilt.
 */
public class Action {

    private static final Logger LOG = LoggerFactory.getLogger(Action.class);
    private static final AtomicLong COUNTER = new AtomicLong();

    private final String actionReference;
    private final String actionId;
    private final List<ActionRequest.Command> commands = new ArrayList<>();
    private String synchronizationKey;
    private boolean sent;

    /** Creates an action for the given reference, with a new unique id. */
    public Action(String actionReference) throws UcaActionInitializationException {
        if (actionReference == null || actionReference.isEmpty()) {
            throw new UcaActionInitializationException("An action needs an action reference");
        }
        this.actionReference = actionReference;
        this.actionId = String.valueOf(COUNTER.incrementAndGet());
    }

    public String getActionReference() { return actionReference; }

    /** Returns the action's unique id. */
    public String getActionId() { return actionId; }

    public String getSynchronizationKey() { return synchronizationKey; }
    public void setSynchronizationKey(String value) { synchronizationKey = value; }

    /** Adds a command with the given name and value. */
    public void addCommand(String name, String value) {
        commands.add(new ActionRequest.Command(name, value));
    }

    public void addCommand(ActionRequest.Command command) {
        commands.add(command);
    }

    /** Returns the commands in the order added (mutable). */
    public List<ActionRequest.Command> getCommands() { return commands; }

    /** Returns the value of the first command of that name, or null when there is none. */
    public String getCommand(String name) {
        for (ActionRequest.Command command : commands) {
            if (command.getName().equals(name)) {
                return command.getValue();
            }
        }
        return null;
    }

    /** Records the action as sent under the given synchronization key. */
    public void executeAsync(String synchronizationKey) throws UcaActionExecutionException {
        this.synchronizationKey = synchronizationKey;
        sent = true;
        LOG.debug("Action sent [{}] key [{}]", this, synchronizationKey);
    }

    /** Tells whether executeAsync was called. */
    public boolean isSent() { return sent; }

    @Override
    public String toString() {
        return actionReference + "#" + actionId + " " + commands;
    }
}

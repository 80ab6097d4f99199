package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.scenario.Scenario;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the group inserts and updates made while the plug-in processes one input, applied to
 * the session when flushed.
 */
public class GroupsRoom {

    /**
     * What is to be done with a group in the working memory.
     */
    public enum ActionWM {
        INSERT, UPDATE
    }

    private record Pending(Group group, ActionWM action) {
    }

    private final List<Pending> pendings = new ArrayList<>();

    void addGroupAction(Group group, ActionWM action) {
        pendings.add(new Pending(group, action));
    }

    /**
     * Apply the queued actions to the session, in order. An insert that asked for it
     * ("RequestPbAlarmCreation" group var) then requests the problem alarm creation.
     *
     * @param scenario
     *            the scenario.
     */
    void flush(Scenario scenario) {
        // Actions queued while flushing are applied before this method returns, because the loop
        // only stops once the queue is empty.
        while (!pendings.isEmpty()) {
            // Taking from the head applies the actions in the order they were queued.
            final Pending pending = pendings.remove(0);
            final Group group = pending.group();
            if (pending.action() == ActionWM.INSERT) {
                scenario.getSession().insert(group);
                // remove() reads and drops the flag together, so a group asks for its problem
                // alarm at most once. An absent or non-Boolean value requests nothing.
                if (Boolean.TRUE.equals(group.getVar().remove("RequestPbAlarmCreation"))) {
                    PD_Process.requestForProblemAlarmCreation(group);
                }
            }
            else {
                scenario.getSession().update(group);
            }
        }
    }
}

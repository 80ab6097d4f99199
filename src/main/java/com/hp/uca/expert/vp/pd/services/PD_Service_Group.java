/*
 * Static helpers for Problem Detection groups. They work on the group registry returned by
 * scenario.getGroups(), which records which alarms and events sit in which group and under which
 * qualifier. Most methods take the scenario from ScenarioThreadLocal, so they must run on a thread
 * where a scenario is bound; the others take the Scenario as a parameter. The helpers pick a lead
 * group by priority, look up the groups where an alarm or event holds given roles, move the
 * trigger role to another alarm, and detach alarms, events and topology reports from groups. They
 * also compare groups by family, priority and problem entity, and decide whether a group can still
 * grow.
 */
package com.hp.uca.expert.vp.pd.services;

import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.EventQualifier;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.instancemapper.MapperUtils;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.util.TagChecker;
import com.hp.uca.expert.vp.pd.config.MainPolicy;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.core.internal.PD_AlarmRecognition;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.x733alarm.NetworkState;
import com.hp.uca.expert.x733alarm.OperatorState;
import com.hp.uca.expert.x733alarm.ProblemState;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: ProblemDetection</p>
 * <p>Description: PD Service for Group management</p>
 */

public final class PD_Service_Group {

	/**
	 * Nearly every trace and debug call is wrapped in an isTraceEnabled or isDebugEnabled check,
	 * so the message strings are only built when that level is on.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(PD_Service_Group.class);

	/**
	 * Every member is static, and this private constructor keeps the class from being
	 * instantiated.
	 */
	private PD_Service_Group() {
		super();
	}

	/**
	 * Scans the groups and keeps the one with the strictly smallest priority, so on a tie the
	 * group met first wins. With priorities 5, 3, 3, the first group with 3 is returned. The
	 * starting bound of 1000000000 means a group whose priority is at or above it is never picked.
	 * An empty collection, or one holding only such groups, yields null.
	 */
	@Deprecated
	public static Group calculateLeadGroup(Collection<Group> groups) {	

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "calculateLeadGroup()", groups.toString());
		}

		Long leadGroupPriority = 1000000000L;
		Group leadGroup = null;

		for (Group subGroup : groups) {
			Long currentSubGroupPriority = subGroup.getPriority();
			if (currentSubGroupPriority < leadGroupPriority) {
				leadGroupPriority = currentSubGroupPriority;
				leadGroup = subGroup;
			}
		}
		
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "calculateLeadGroup()", (leadGroup == null ? null : leadGroup.getName()));
		}

		return leadGroup;
	}
	
	/**
	 * Gets the leader from calculateLeadGroup(groups, sorted) and compares it by reference, not
	 * with equals. The result is true only when the very same Group object comes out as leader. An
	 * empty collection gives a null leader and so false for any non-null candidate.
	 */
	public static boolean isLeadGroup(Group potentialLeaderGroup, Collection<Group> groups, boolean sorted) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "isLeadGroup()", String.format("Potential %s, from %s", potentialLeaderGroup.getName(), groups.toString()));
		}

		Group leader = calculateLeadGroup(groups, sorted);
		boolean ret = leader == potentialLeaderGroup;
		
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "isLeadGroup()", String.valueOf(ret));
		}

		return ret;
	}

	/**
	 * Starts from true and turns false at the first other group that has a strictly lower priority
	 * number and either already holds a problem alarm or whose problem reports that all creation
	 * criteria are met. The criteria check only runs when the problem alarm is null. The candidate
	 * does not need to be in the collection, and an empty collection gives true.
	 */
	@Deprecated
	public static boolean isLeadGroup(Group potentialLeaderGroup, Collection<Group> groups) {	

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "isLeadGroup()", String.format("Potential %s, from %s", potentialLeaderGroup.getName(), groups.toString()));
		}

		boolean ret = true;
		for (Group subGroup : groups) {
			try {
				if (subGroup != potentialLeaderGroup 
						&& (subGroup.getPriority() < potentialLeaderGroup.getPriority()) 
						&& (subGroup.getProblemAlarm() != null || ((ProblemContext)subGroup.getProblemContext()).getProblem().isAllCriteriaForProblemAlarmCreation(subGroup))) {
					ret = false;
					break;
				}
				
			} catch (Exception e) {
	            // An exception while checking one group, such as a failed cast to ProblemContext,
	            // is logged and that group is skipped. It therefore does not stop the candidate
	            // from being lead.
	            LogHelper.logErrorDebug(LOG, "isLeadGroup()", e);
			}
		}
		
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "isLeadGroup()", String.valueOf(ret));
		}

		return ret;
	}

	/**
	 * The current trigger is cast to Alarm, so this overload needs the group's trigger to be an
	 * Alarm. The old trigger is read before setTrigger replaces it, because it is needed below to
	 * reassign its qualifier. The roles handed out depend on whether the group already has a
	 * problem alarm.
	 */
	public static void reuseGroupWithAnotherTrigger(Group group, Alarm triggerAlarm) {
		Scenario scenario = ScenarioThreadLocal.getScenario();

		Alarm oldTrigger = (Alarm)group.getTriggerEvent();
		group.setTrigger(triggerAlarm);

		scenario.getGroups().addAlarmInGroup(triggerAlarm, group);

		if (group.getProblemAlarm() != null) {
			// old trigger is kept as subAlarm
			// new one will become trigger and subAlarm
			scenario.getGroups().setSetAs(group, oldTrigger, Qualifier.SubAlarm);
			scenario.getGroups().setSetAs(group, triggerAlarm, Qualifier.Trigger);
			scenario.getGroups().setSetAs(group, triggerAlarm, Qualifier.SubAlarm);
		} else {
			// old trigger could be kept as candidate
			// new one will become candidate
			scenario.getGroups().setSetAs(group, oldTrigger, Qualifier.Candidate);
			scenario.getGroups().setSetAs(group, triggerAlarm, Qualifier.Candidate);
		}

		// Both identifiers are logged at info level on every switch, whatever the debug settings.
		LOG.info(String.format(
				"Switching trigger [%s] for group [%s], old trigger is [%s]", 
				triggerAlarm.getIdentifier(), 
				group.toString(), 
				oldTrigger.getIdentifier()));
	}

	/**
	 * Builds a second Group for the new trigger, carrying over the problem context, name, problem
	 * entity, full problem keys and priority. The original group is neither changed nor removed
	 * here, so the caller decides what happens to it. The returned group is registered, qualified
	 * and inserted into the session before it is handed back.
	 */
	@Deprecated
	public static Group recreateGroupWithAnotherTrigger(Group group, Alarm triggerAlarm) {
		Scenario scenario = ScenarioThreadLocal.getScenario();

		// Creation of a new Group using a different Trigger
		Group newGroup = new Group(triggerAlarm, group.getProblemContext(), group.getName(), group.getProblemEntity(), group.getFullProblemKeys());
		// addAlarm fills the group's own alarm list, while the registry is updated separately
		// below. Priority is set afterwards because the constructor takes no priority.
		newGroup.addAlarm(triggerAlarm);
		newGroup.setPriority(group.getPriority());

		// Update the groups in the scenario
		scenario.getGroups().addGroupAndAttachTrigger(newGroup);
		
		// a Group needs a pair [ALARM / GROUP ]
		// so we mark this new trigger alarm as Candidate
		PD_AlarmRecognition.setAsCandidate(triggerAlarm, newGroup);

		// the new Group is inserted into the session in order to be handled again of next agenda iteration
		scenario.getSession().insert(newGroup);

		return newGroup;
	}
	
	/**
	 * Delegates to the registry with the qualifier set it names triggerQualifiers, leaving out
	 * groupToIgnore. A null groupToIgnore means no group is left out, as the trace message shows.
	 */
	public static Collection<Group> getGroupsWhereAlarmSetAsCandidateSubAlarmOrTrigger(Alarm alarm, Group groupToIgnore) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "getGroupsWhereAlarmSetAsCandidateSubAlarmOrTrigger()", 
					groupToIgnore == null ? 
							String.format("[%s](no group to ignore)", alarm.getIdentifier()) :
								String.format("[%s](Ignore %s)", alarm.getIdentifier(), groupToIgnore.toString()));
		}
		
		Scenario scenario = ScenarioThreadLocal.getScenario();
		Collection<Group> ret = scenario.getGroups().getGroupsWhereAlarmSetAs(alarm, scenario.getGroups().triggerQualifiers, groupToIgnore);
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsCandidateSubAlarmOrTrigger()", ret.toString());
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as above, but restricted to the registry's subAlarmQualifiers set.
	 */
	public static Collection<Group> getGroupsWhereAlarmSetAsCandidateOrSubAlarm(Alarm alarm, Group groupToIgnore) {

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsCandidateOrSubAlarm()", String.format("[%s][%s]", alarm.getIdentifier(), groupToIgnore == null ? null : groupToIgnore.getName()));
		}
		
		Scenario scenario = ScenarioThreadLocal.getScenario();
		Collection<Group> ret = scenario.getGroups().getGroupsWhereAlarmSetAs(alarm, scenario.getGroups().subAlarmQualifiers, groupToIgnore);
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsCandidateOrSubAlarm()", ret.toString());
		}
		
		return ret;
	}

	/**
	 * Same lookup, restricted to the registry's candidateQualifiers set.
	 */
	public static Collection<Group> getGroupsWhereAlarmSetAsCandidate(Alarm alarm, Group groupToIgnore) {

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsCandidate()", String.format("[%s][%s]", alarm.getIdentifier(), groupToIgnore == null ? null : groupToIgnore.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();
		Collection<Group> ret = scenario.getGroups().getGroupsWhereAlarmSetAs(alarm, scenario.getGroups().candidateQualifiers, groupToIgnore);
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsCandidate()", ret.toString());
		}

		return ret;
	}

	/**
	 * Same lookup, restricted to the registry's problemAlarmQualifiers set.
	 */
	public static Collection<Group> getGroupsWhereAlarmSetAsProblemAlarm(Alarm alarm, Group groupToIgnore) {

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsProblemAlarm()", String.format("[%s][%s]", alarm.getIdentifier(), groupToIgnore == null ? null : groupToIgnore.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();
		Collection<Group> ret = scenario.getGroups().getGroupsWhereAlarmSetAs(alarm, scenario.getGroups().problemAlarmQualifiers, groupToIgnore);
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereAlarmSetAsProblemAlarm()", ret.toString());
		}

		return ret;
	}

	/**
	 * Copies the registry's groups for the alarm into a set from newGroupSet before removing
	 * groupToIgnore. The removal therefore acts on that set and not on the collection the registry
	 * returned.
	 */
	public static Collection<Group> getGroupsOfAnAlarm(Alarm alarm, Group groupToIgnore) {
		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "getGroupsOfAnAlarm()", String.format("[%s][%s]", alarm.getIdentifier(), groupToIgnore == null ? null : groupToIgnore.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();
		Set<Group> groups = scenario.getGroups().newGroupSet();
		groups.addAll(scenario.getGroups().getGroupsOfAnAlarm(alarm));

		if (groupToIgnore != null) {
			groups.remove(groupToIgnore);
		}
		
		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsOfAnAlarm()", groups.toString());
		}

		return groups;
	}

	/**
	 * Variant with an explicit scenario and nothing to ignore, so it does not depend on the
	 * thread-local scenario.
	 */
	public static Collection<Group> getGroupsOfAnAlarm(Scenario scenario, Alarm alarm) {
		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "getGroupsOfAnAlarm()", String.format("[%s]", alarm.getIdentifier()));
		}

		Set<Group> groups = scenario.getGroups().newGroupSet();
		groups.addAll(scenario.getGroups().getGroupsOfAnAlarm(alarm));

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsOfAnAlarm()", groups.toString());
		}

		return groups;
	}

	/**
	 * Alarms are routed to the alarm lookup, and any other event goes to the registry's event
	 * lookup. In both branches the caller receives a set built here.
	 */
	public static Collection<Group> getGroupsOfAnEvent(Scenario scenario, Event event) {
		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "getGroupsOfAnEvent()", String.format("[%s]", event.getIdentifier()));
		}

		Collection<Group> groups = null;
		if (event instanceof Alarm) {
			groups = getGroupsOfAnAlarm(scenario, (Alarm)event);
		} else {

			Set<Group> mgroups = scenario.getGroups().newGroupSet();
			mgroups.addAll(scenario.getGroups().getGroupsOfAnEvent(event));

			groups = mgroups;
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsOfAnEvent()", groups.toString());
		}

		return groups;
	}

	/**
	 * Walks every group in the registry and compares trigger identifiers with equals, not by
	 * reference. A different Event object with the same identifier therefore matches. The loop
	 * reads getTriggerEvent() on each group, so every group is expected to have a trigger at this
	 * point.
	 */
	public static Collection<Group> getGroupsWhereEventSetAsTrigger(Scenario scenario, Event event) {
		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "getGroupsWhereEventSetAsTrigger()", String.format("[%s]", event.getIdentifier()));
		}

		Set<Group> groups = scenario.getGroups().newGroupSet();
		for (Group group : scenario.getGroups().getAllGroups()) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Checking group [" + group.getName() + "]");
			}
			
			if (group.getTriggerEvent().getIdentifier().equals(event.getIdentifier())) {
				groups.add(group);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Event [" + event.getIdentifier() + "] is trigger event of group [" + group.getName() + "]");
				}
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "getGroupsWhereEventSetAsTrigger()", groups.toString());
		}

		return groups;
	}

	/**
	 * Writes the qualifier straight into the registry of the thread-local scenario. Nothing checks
	 * whether the role fits the alarm's current state.
	 */
	public static void forceRole(Group group, Alarm alarm, Qualifier qualifier) {
		Scenario scenario = ScenarioThreadLocal.getScenario();
		scenario.getGroups().setSetAs(group, alarm, qualifier);
	}

	/**
	 * Delegates to PD_AlarmRecognition with the group's context cast to ProblemContext. Any
	 * exception, including a failed cast, is logged and yields false.
	 */
	public static boolean isMatchingTriggerAlarm(Alarm alarm, Group group) {
		boolean ret = false;
		
		try {
			ret = PD_AlarmRecognition.isMatchingTriggerAlarm(alarm, (ProblemContext) group.getProblemContext());
		} catch (Exception e) {
			LogHelper.logErrorDebug(LOG, "Unable to check if alarm is a Trigger", e);
		}
		
		return ret;
	}

	/**
	 * Looks up the filter tags the alarm passed under the key of the group's problem context name.
	 * The result is true only if that set contains the string form of Qualifier.Trigger. A missing
	 * entry for that name gives false.
	 */
	public static boolean isMatchingPotentialTriggerAlarm(Alarm alarm, Group group) {
		ProblemContext problemContext = (ProblemContext) group.getProblemContext();
		boolean isMatching = false;
		Set<String> tags = alarm.getPassingFiltersTags().get(problemContext.getName());
		if ((tags != null) && tags.contains(Qualifier.Trigger.toString())) {
			isMatching = true;
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "isMatchingPotentialTriggerAlarm()", String.valueOf(isMatching));
		}

		return isMatching;
	}
	
	/**
	 * The group's problem is cast to ProblemInterface, so a problem of another type throws
	 * ClassCastException here.
	 */
	public static ProblemInterface retrieveProblemFromGroup(Group group) {
		return (ProblemInterface) group.getProblemContext().getProblem();
	}
	
	/**
	 * True only for a collection of exactly one element, and false when it is empty. Which alarm
	 * that element is, is not checked.
	 */
	public static boolean isThereOnlyTrigger(Collection<Alarm> subAlarms) {
		return (subAlarms.size() == 1);
	}
	
	/**
	 * After removing the alarm from the registry, the group's trigger is cleared as well if it is
	 * this same alarm object, compared by reference.
	 */
	public static void removeAlarmFromGroup(Scenario scenario, Alarm alarm, Group group) {
		scenario.getGroups().removeAlarmFromGroup(group, alarm);
		if (alarm == group.getTriggerEvent()) group.removeTrigger();
	}
	
	/**
	 * Iterates the set that getGroupsOfAnAlarm builds, not a collection held by the registry,
	 * while each step removes the alarm from one group.
	 */
	public static void removeAlarmFromGroups(Scenario scenario, Alarm alarm) {

		Collection<Group> groupsOfAlarm = PD_Service_Group.getGroupsOfAnAlarm(scenario, alarm);
		for (Group theGroup : groupsOfAlarm) {
			PD_Service_Group.removeAlarmFromGroup(scenario, alarm, theGroup);
		}
	}
	
	/**
	 * Alarms take the alarm path so they get the same trigger handling. Other events are removed
	 * through the registry's event method, and the trigger is cleared when it is the same object.
	 */
	public static void removeEventFromGroup(Scenario scenario, Event event, Group group) {
		if (event instanceof Alarm) {
			PD_Service_Group.removeAlarmFromGroup(scenario, (Alarm)event, group);
		} else {
			scenario.getGroups().removeEventFromGroup(group, event);
			if (event == group.getTriggerEvent()) group.removeTrigger();
		}
	}

	/**
	 * Iterates the set built by getGroupsOfAnEvent while each step detaches the event from one
	 * group.
	 */
	public static void removeEventFromGroups(Scenario scenario, Event event) {

		Collection<Group> groupsOfEvent = PD_Service_Group.getGroupsOfAnEvent(scenario, event);
		for (Group theGroup : groupsOfEvent) {
			PD_Service_Group.removeEventFromGroup(scenario, event, theGroup);
		}
	}

	/**
	 * Removes every TopologyContextReport from the group except the one whose identifier equals
	 * keepThisOne's. A null keepThisOne removes them all. Events are found through the group's
	 * name, not the Group object.
	 */
	public static void removeAllTopologyContextReportsInGroup(Scenario scenario, Group group, TopologyContextReport keepThisOne) {
		Set<Event> eventsOfGroup = new HashSet<Event>();
		// The group's events are copied while holding the lock on the shared name-to-events map.
		// The loop then works on this private snapshot, and the removals below can change the
		// registry without touching the collection being iterated.
		synchronized(scenario.getGroups().getGroupNameToEventsMap()) {
			eventsOfGroup.addAll(scenario.getGroups().getEventsOfGroupName(group.getName()));
		}
		for (Event event : eventsOfGroup) {
			
			if (event instanceof TopologyContextReport) {
				if (keepThisOne == null || !keepThisOne.getIdentifier().equals(event.getIdentifier())) {
					PD_Service_Group.removeEventFromGroup(scenario, event, group);
					// Besides the removal, the SubEvent matching flag for this group and report is
					// set to false.
					scenario.getGroups().setGroupMatching(group, event, EventQualifier.SubEvent, false);

					// This lookup runs after the removal, so the current group no longer counts. A
					// report left in no group at all is marked as about to be retracted.
					Collection<Group> groupsOfEvent = PD_Service_Group.getGroupsOfAnEvent(scenario, event);
					if (groupsOfEvent.isEmpty()) {
						event.setAboutToBeRetracted(true);
					}
				}
			}
		}
	}
	
	/**
	 * When sorted is true, the first element the collection's iterator returns is taken as lead,
	 * so the caller must pass a collection that iterates in priority order. An empty collection
	 * gives null. When sorted is false, the priority scan of the single-argument overload is used,
	 * and the trace entry and exit are then logged only by that overload.
	 */
	public static Group calculateLeadGroup(Collection<Group> groups, boolean sorted) {

		Group leadGroup = null;
		
		if (sorted) {
			if (LOG.isTraceEnabled()) {
				LogHelper.enter(LOG, "calculateLeadGroup()", groups.toString());
			}
			
			
			if (!groups.isEmpty()) {
				Iterator<Group> iterator = groups.iterator();
				leadGroup = iterator.next();
			
				if (LOG.isTraceEnabled()) {
					LogHelper.exit(LOG, "calculateLeadGroup()", (leadGroup == null ? null : leadGroup.getName()));
				}
			}
		} else {
			leadGroup = calculateLeadGroup(groups);
		}
		
		return leadGroup;
	}
	
	
    /**
     * Event-level counterpart of the Alarm overload: it uses addEventInGroup and EventQualifier
     * roles and needs no cast. A caller whose argument has static type Alarm gets the more
     * specific Alarm overload instead.
     */
    public static void reuseGroupWithAnotherTrigger(Group group, Event trigger) {
        Scenario scenario = ScenarioThreadLocal.getScenario();

        Event oldTrigger = group.getTriggerEvent();
        group.setTrigger(trigger);

        scenario.getGroups().addEventInGroup(trigger, group);

        if (group.getProblemAlarm() != null) {
            // old trigger is kept as subAlarm
            // new one will become trigger and subAlarm
            scenario.getGroups().setSetAs(group, oldTrigger, EventQualifier.SubEvent);
            scenario.getGroups().setSetAs(group, trigger, EventQualifier.TriggerEvent);
            scenario.getGroups().setSetAs(group, trigger, EventQualifier.SubEvent);
        } else {
            // old trigger could be kept as candidate
            // new one will become candidate
            scenario.getGroups().setSetAs(group, oldTrigger, EventQualifier.CandidateEvent);
            scenario.getGroups().setSetAs(group, trigger, EventQualifier.CandidateEvent);
        }

        LOG.info(String
                .format("Switching trigger [%s] for group [%s], old trigger is [%s]", trigger.getIdentifier(), group.toString(),
                        oldTrigger.getIdentifier()));
    }
	
	
	/*
	 * Use case 1:
	 * alarm1 and alarm2 are candidates
	 * ElementID1 belongs to alarm1
	 * EllementID1 belonts to alarm2
	 * EllementID2 belongs to alarm2 but not to alarm1
	 * Group1 is created for alarm1 (candidate)
	 * Group2 is created for alarm2 (candidate)
	 * Group1 is about to be problem
	 * we need to check if Group2 is of the same family with a lower priority.
	 * 
	 * use case 2: (using relationships)
	 * alarm1 is trigger 
	 * alarm2 is candidate
	 * Group1 is "to resolve", Group2 is "to ignore"
	 * alarm2 is no longer related to alarm1 and becomes trigger
	 * Group2 is kept and becomes Group2bis
	 * alarm1 is removed from both Group2 and Group2bis
	 * */
	public static Collection<Group> isThereHigherPrevailingPbAlarmInSameFamily(Group group) {

		// Gathers every other group where one of this group's alarms holds a trigger-qualifier
		// role. Each group of the same family and problem entity with a strictly smaller priority
		// number is then kept if it already holds a problem alarm or is about to create one. A
		// smaller number counts as more important: for a group with priority 5, a family member
		// with 2 is checked, while one with 7 is only traced. An empty result means nothing
		// outranks the group.
		if (LOG.isDebugEnabled()) {
			LogHelper.enter(LOG, "isThereHigherPrevailingPbAlarmInSameFamily()", group.getName());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();
		// Here we get all the Groups a specific subAlarm could belong to
		Set<Group> allGroups = new HashSet<Group>();
		for (Alarm subAlarm : group.getAlarmList()) {
			allGroups.addAll(getGroupsWhereAlarmSetAsCandidateSubAlarmOrTrigger(subAlarm, group));
		}
		allGroups.remove(group);		// this group can be added back after processing other alarms, so we remove it

		if (LOG.isDebugEnabled()) {
			LOG.debug("all other Groups =" + allGroups.toString());
		}
		
		Collection<Group> higherGroups = new HashSet<Group>();

		if (allGroups.contains(group) && LOG.isTraceEnabled()) {
			LOG.error("allGroups should not contain group [" + group.getName() + "("+group.hashCode()+")], removing it");
			allGroups.remove(group);
			LOG.error("allGroups now contains [" + allGroups.toString() + "]");
		}

		for (Group iterGroup : allGroups) {
			if (isSameGroupFamily(iterGroup, group)) {
				if (iterGroup.getPriority() < group.getPriority()) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Group [" + iterGroup.getName() + "] is more important than group [" + group.getName() + "]");
					}
					
					Alarm iterPbAlarm = iterGroup.getProblemAlarm();
					
					// A non-null problem alarm counts only if the registry also qualifies it as
					// ProblemAlarm in that group.
					if ( (iterPbAlarm != null) && (scenario.getGroups().getSetAs(iterGroup, iterPbAlarm) == Qualifier.ProblemAlarm)) {
						if (LOG.isWarnEnabled()) {
							LOG.warn("Group [" + iterGroup.getName() + "] has a problem alarm");
						}
						
						higherGroups.add(iterGroup);
					} else {
						try {
							// The Group iterPbAlarm has an higher priority
							// We need to check if its Pb Alarm is about to be created
							ProblemInterface iterPbCustom = ((ProblemContext)iterGroup.getProblemContext()).getProblem();
							if (iterPbCustom.isAllCriteriaForProblemAlarmCreation(iterGroup)) {
								if (LOG.isDebugEnabled()) {
									LOG.debug("Group [" + iterGroup.getName() + "] Problem alarm is about to be created");
								}
								
								higherGroups.add(iterGroup);
							}
						} catch (Exception e) {
				            // If the problem cannot be read or its criteria check fails, the
				            // exception is logged and the group is simply left out of the result.
				            LogHelper.logErrorDebug(LOG, "Unable To retrieve Problem Custom", e);
				        }
					}
				} else {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Group [" + iterGroup.getName() + "] is less important than group [" + group.getName() + "]");
					}
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("isThereHigherPrevailingPbAlarmInSameFamily(): returned the following groups :" + higherGroups.toString());
		}

		return higherGroups;
	}

	/**
	 * This method returns all Groups of the same family, with a lower priority and which has a Problem Alarm
	 */
	public static Collection<Group> isThereLowerPbAlarmInSameFamily(Group group) {
		// Unlike the higher-priority search, only alarms other than the group's own trigger
		// (compared by reference) are used to find related groups. Only a problem alarm qualified
		// as ProblemAlarm counts, with no check of the creation criteria. The group itself can
		// never be kept, since its priority is not strictly greater than its own.
		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "isThereLowerPbAlarmInSameFamily()", group.getName());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();
		Collection<Group> lowerGroups = new HashSet<Group>();

		// this group may contains other trigger if there is a root cause
		Set<Group> allGroups = new HashSet<Group>();
		for (Alarm subAlarm : group.getAlarmList()) {
			if (subAlarm != group.getTriggerEvent()) {
				allGroups.addAll(getGroupsWhereAlarmSetAsCandidateSubAlarmOrTrigger(subAlarm, group));
			}
		}

		for (Group iterGroup : allGroups) {
			if (isSameGroupFamily(iterGroup, group)) {
				if (iterGroup.getPriority() > group.getPriority()) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("Group [" + iterGroup.getName() + "] is less important than group [" + group.getName() + "]");
					}
					
					// Group with lower priority, that needs to be retracted only if there is a Problem Alarm
					Alarm iterPbAlarm = iterGroup.getProblemAlarm();
					if ((iterPbAlarm != null) && (scenario.getGroups().getSetAs(iterGroup, iterPbAlarm) == Qualifier.ProblemAlarm)) {
						if (LOG.isWarnEnabled()) {
							LOG.warn("Group [" + iterGroup.getName() + "] has a problem alarm");
						}
						lowerGroups.add(iterGroup);
					}
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("isThereLowerPbAlarmInSameFamily(): returned the following groups :" + lowerGroups.toString());
		}

		return lowerGroups;
	}

	/**
	 * Groups belong to one family only when both the family name computed from their triggers and
	 * their problem entities are equal according to equals.
	 */
	public static boolean isSameGroupFamily(Group group1, Group group2) {
		
		if ( getGroupFamily(group1).equals(getGroupFamily(group2)) && 
				(group1.getProblemEntity().equals(group2.getProblemEntity())) ) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Comparing the Family of [" + group1.getName() + "] and [" + group2.getName() + "] returned true");
			}
			return true;
		}
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("Comparing the Family of [" + group1.getName() + "] and [" + group2.getName() + "] returned false");
		}
		return false;
	}
	
	/**
	 * The family name is computed on each call by the group's problem from the current trigger
	 * event. A trigger switch through reuseGroupWithAnotherTrigger can therefore change the family
	 * the group reports.
	 */
	public static String getGroupFamily(Group group) {
		ProblemContext problemContext = (ProblemContext) group.getProblemContext();
		ProblemInterface problem = problemContext.getProblem();
		String groupFamily = problem.getProblemFamilyName(group.getTriggerEvent());

		if (LOG.isTraceEnabled()) {
			LOG.trace("group [" + group.getName() + "] belongs to problem family [" + groupFamily + "]");
		}

		return groupFamily;
	}
	
	
	/**
	 * Compares the priorities computed by each group's problem from its trigger, not
	 * Group.getPriority(). Because they are primitive longs, == compares values. The problem
	 * entities must also be equal.
	 */
	public static boolean isSameCorrelationGroup(Group group1, Group group2) {

		if ((getGroupPriority(group1) == getGroupPriority(group2)) && 
				(group1.getProblemEntity().equals(group2.getProblemEntity()))) {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Comparing the Correlation Group of [" + group1.getName() + "] and [" + group2.getName() + "] returned true") ;
			}
			return true;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Comparing the Correlation Group of [" + group1.getName() + "] and [" + group2.getName() + "] returned false");	
		}
		return false;
	}

	/**
	 * Asks the problem to compute the priority from the trigger on each call. This value is
	 * separate from the priority stored on the Group that the lead-group methods compare.
	 */
	public static long getGroupPriority(Group group) {
		ProblemContext problemContext = (ProblemContext) group.getProblemContext();
		ProblemInterface problem = problemContext.getProblem();

		return problem.computeGroupPriority(group.getTriggerEvent());
	}
	
	/**
	 * A null or empty family name means the group is in no family. A non-empty name is still
	 * rejected when the main policy has enablePrioritySort off: an error is logged and false is
	 * returned. The policy is read from the scenario on every call.
	 */
	public static boolean isGroupPartOfAFamily(Group group) {
		// get Problem Context
		ProblemContext problemContext = (ProblemContext) group.getProblemContext();

		// get Problem Class
		ProblemInterface problem = problemContext.getProblem();

		String problemFamilyName = problem.getProblemFamilyName(group.getTriggerEvent());

		boolean problemBelongsToAFamily = (problemFamilyName == null || problemFamilyName.isEmpty()) ? false : true;
		if (LOG.isDebugEnabled()) {
			if (problemBelongsToAFamily) {
				LOG.debug("group [" + group.getName() + "] belongs to Problem Family [" + problemFamilyName + "]");
			} else {
				LOG.debug("group [" + group.getName() + "] does not belong to any Problem Family ");
			}
		}
		
		// Families can only be used when groups are sorted by priority
		Scenario scenario = ScenarioThreadLocal.getScenario();
		
		MainPolicy mainPolicy = PD_Service_Util.retrieveGeneralBehaviorDefault(scenario).getMainPolicy();
		boolean groupsSortedByPriority = mainPolicy.isEnablePrioritySort();
		
		if (problemBelongsToAFamily && !groupsSortedByPriority) {
			LOG.error("ProblemDetection: " +
					  "Problem Families have to be used together with the enablePrioritySort property set to true. Please check the ProblemXmlconfig.xml");
			problemBelongsToAFamily = false;	
		}
		
		return problemBelongsToAFamily;
	}
	
	/**
	 * Return true if the group is still active (not yet closed)
	 */
	public static boolean isStillActiveGroup(Group g, ProblemInterface p) { 
        // Starts from active. A configured end-of-growth mapper that matches ends the group at
        // once, and the remaining checks are skipped. With a problem alarm, a pending retraction
        // or each enabled terminated, closed or cleared condition ends the group, checked in that
        // order. Without a problem alarm, an empty group ends only when the alarms-none rule is
        // on. The keep-alive rule can then hold it open until its time window closes.
        if (LOG.isTraceEnabled()) {
            LogHelper.enter(LOG, "isStillActiveGroup()", g.toString());
        }

        boolean ret = true;

        Event trigger = g.getTriggerEvent();
        Alarm pa = g.getProblemAlarm();
        
        String mapper = p.getGroupEndOfGrowthMapper(trigger);
        // TagChecker.isEmpty decides whether a mapper is configured at all. When none is, the
        // mapper step is skipped and the result stays true.
        if (!TagChecker.isEmpty(mapper)) {
            ret = (!MapperUtils.isMapping(trigger, g, mapper));
        	if (LOG.isDebugEnabled()) LOG.debug("After Mapper " + mapper + " execution => " + ret);
        }

        if (ret) {
        	if (pa != null) {
        		// There is a problem alarm
        		if (pa.isAboutToBeRetracted()) {
        			ret = false;
        			if (LOG.isDebugEnabled()) LOG.debug("PA about to be retracted => " + ret);
        		}

        		// This flag records whether the terminated or cleared check was enabled. The
        		// clearance check below runs only then, so enabling the closed check alone never
        		// triggers it.
        		boolean checkClearedOrTerminated = false;
        		if (ret && p.isGroupEndOfGrowthProblemAlarmTerminated(trigger)) {
        			checkClearedOrTerminated = true;
        			ret = (pa.getOperatorState() != OperatorState.TERMINATED);
        			if (!ret && LOG.isDebugEnabled()) LOG.debug("Group.EndOfGrowth.ProblemAlarm.Terminated activated");
        		}
        		if (ret && p.isGroupEndOfGrowthProblemAlarmClosed(trigger)) {
        			ret = (pa.getProblemState() != ProblemState.CLOSED);
        			if (!ret && LOG.isDebugEnabled()) LOG.debug("Group.EndOfGrowth.ProblemAlarm.Closed activated");
        		}
        		if (ret && p.isGroupEndOfGrowthProblemAlarmCleared(trigger)) {
        			checkClearedOrTerminated = true;
        			ret = (pa.getNetworkState() != NetworkState.CLEARED);
        			if (!ret && LOG.isDebugEnabled()) LOG.debug("Group.EndOfGrowth.ProblemAlarm.Cleared activated");
        		}
        		if (ret && checkClearedOrTerminated && p.isGroupEndOfGrowthProblemAlarmCheckClearance(trigger)) {
        			try {
        				// Negated because a problem alarm that has to be cleared means the group
        				// has stopped growing. If the calculation throws, the exception is
        				// dropped, no assignment happens and the group stays active.
        				ret = (!p.calculateIfProblemAlarmhasToBeCleared(g));
        				if (!ret && LOG.isDebugEnabled()) LOG.debug("Group.EndOfGrowth.ProblemAlarm.Check.Clearance activated");
        				
					} catch (Exception e) { }
        		}
        	} else {
        		// No problem alarm
        		if (p.isGroupEndOfGrowthAlarmsNone(trigger)) {
            		// Reached with ret still true, so only this rule can make it false. The
            		// keep-alive step below therefore only reopens groups ended for being empty.
            		ret = !g.isEmpty();
        			if (!ret && LOG.isDebugEnabled()) LOG.debug("Group.EndOfGrowth.Alarms.None activated");
            	}
        		if (!ret && p.isGroupKeepAliveUntilEndOfTimeWindow(trigger)) {
        			Long twa = p.getTimeWindowAfter(trigger);
        			if (twa != null) {
            			// twa is added to a millisecond reference time, so it is read as
            			// milliseconds. With a reference time of 10000, twa of 5000 and a current
            			// time of 12000, 15000 > 12000 keeps the group active. At a current time
            			// of 16000 the group ends. A null twa leaves the group ended.
            			ret = ((g.getRefTimeMillisecond() + twa) > System.currentTimeMillis());
            			if (ret && LOG.isDebugEnabled()) LOG.debug("Group.KeepAlive.Until.EndOfTimeWindow activated");
        			}
        		}
        	}
        }

        if (LOG.isTraceEnabled()) {
            LogHelper.exit(LOG, "isStillActiveGroup()", String.valueOf(ret));
        }
        
        return ret;
	}
}

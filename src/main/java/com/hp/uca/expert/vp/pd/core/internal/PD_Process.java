/*
 * Static operations that place alarms and events into problem-detection groups and manage each
 * group's problem alarm, trouble ticket and rule-session state. The
 * analyzeRoleOfNew...ForEachProblemAndItsGroups methods walk the problems an item passes. For each
 * problem, analyzeRole offers the item to existing groups found by full problem key, and new
 * trigger groups are opened for the keys no group took. Attach methods set the item's role in the
 * group, update timestamps, navigation and problem hooks, then hand the group to insertGroup or
 * updateGroup. Those two either touch the rule session directly or queue the action on a
 * GroupsRoom. Methods that take no Scenario argument fetch it from ScenarioThreadLocal, so they
 * must run on a thread where that scenario is set.
 */
package com.hp.uca.expert.vp.pd.core.internal;

import com.hp.uca.common.exception.UcaException;
import com.hp.uca.common.trace.LogHelper;
import com.hp.uca.expert.alarm.Alarm;
import com.hp.uca.expert.alarm.InternalAlarm;
import com.hp.uca.expert.event.Event;
import com.hp.uca.expert.group.Group;
import com.hp.uca.expert.group.Qualifier;
import com.hp.uca.expert.problem.BasicProblem;
import com.hp.uca.expert.report.TopologyContextReport;
import com.hp.uca.expert.rulesession.AlarmFact;
import com.hp.uca.expert.rulesession.EventFact;
import com.hp.uca.expert.scenario.Scenario;
import com.hp.uca.expert.scenario.ScenarioStatus;
import com.hp.uca.expert.scenario.ScenarioThreadLocal;
import com.hp.uca.expert.vp.common.services.IM_Service_Cache;
import com.hp.uca.expert.vp.common.services.IM_Service_InternalAlarm;
import com.hp.uca.expert.vp.common.services.IM_Service_TroubleTicket;
import com.hp.uca.expert.vp.common.services.IM_Service_Util;
import com.hp.uca.expert.vp.common.util.AlarmChecker;
import com.hp.uca.expert.vp.pd.config.MainPolicy;
import com.hp.uca.expert.vp.pd.core.ProblemContext;
import com.hp.uca.expert.vp.pd.interfaces.ProblemInterface;
import com.hp.uca.expert.vp.pd.services.PD_Service_Action;
import com.hp.uca.expert.vp.pd.services.PD_Service_Enrichment;
import com.hp.uca.expert.vp.pd.services.PD_Service_Exclusion;
import com.hp.uca.expert.vp.pd.services.PD_Service_Group;
import com.hp.uca.expert.vp.pd.services.PD_Service_Navigation;
import com.hp.uca.expert.vp.pd.services.PD_Service_ProblemAlarm;
import com.hp.uca.expert.vp.pd.services.PD_Service_TroubleTicket;
import com.hp.uca.expert.vp.pd.services.PD_Service_Util;
import com.hp.uca.expert.watchdog.exception.WatchdogItemException;
import com.hp.uca.expert.x733alarm.ProblemState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds only static methods and cannot be instantiated; all shared state lives in the current
 * Scenario, its groups registry and rule session, not in this class.
 */
public final class PD_Process {

    /**
     * Blocks instantiation of the utility class.
     */
    private PD_Process() {
    }

    /**
     * Info log format taking the detected item's identifier and the problem information it may
     * serve: a list of ProblemInfo in the register methods, a single full problem key in
     * registerExistingPbAlarmForPotentialProblem.
     */
    private static final String DETECT_ID_HAS_POTENTIAL_ROLE_FOR_PROBLEM_INFOS = "Detect [%s] has potential role for problem [%s]";

    /**
     * Debug log format for group analysis; callers pass the group hash code first and its name
     * second.
     */
    private static final String ANALYSING_GROUP_CONTEXT = "Analyzing context of Group  [%s][%s] ";

    private static final Logger LOG = LoggerFactory.getLogger(PD_Process.class);

    /**
     * Used in this class only as a switch: when its debug level is on, methods put the current
     * group or problem into the slf4j MDC and remove it before returning.
     */
    private static final Logger NDC_LOG = LoggerFactory.getLogger("ProblemDetection_NDC");

    /**
     * Declares the alarm under every full problem key that alarm recognition computes for this
     * problem, so the groups registry can later find it by key. The alarm joins no group here.
     * When the list is empty nothing is declared and only a debug line is written.
     */
    protected static void registerForPotentialProblem(ProblemContext problemContext, Alarm a) throws Exception {

		if (LOG.isTraceEnabled()) {
			LogHelper.method(LOG, "registerForPotentialProblem()", String.format(" [%s][%s] ", a.getIdentifier(), problemContext.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		List<ProblemInfo> problemInfos = PD_AlarmRecognition.computeProblemInfos(problemContext, a);

		if (!problemInfos.isEmpty()) {
			for (ProblemInfo problemInfo : problemInfos) {
				scenario.getGroups().declareAlarmForFullProblemKey(a, problemInfo.getFullProblemKey());
			}

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(DETECT_ID_HAS_POTENTIAL_ROLE_FOR_PROBLEM_INFOS, a.getIdentifier(), problemInfos.toString()));
			}
		}
		else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Detect [%s] has NO potential role for problem [%s]", a.getIdentifier(), problemInfos.toString()));
			}
		}
	}

	/**
	 * Event counterpart of the alarm overload: keys come from event recognition and are declared
	 * through declareEventForFullProblemKey instead.
	 */
	protected static void registerForPotentialProblem(ProblemContext problemContext, Event event) throws Exception {

		if (LOG.isTraceEnabled()) {
			LogHelper.method(LOG, "registerForPotentialProblem()", String.format(" [%s][%s] ", event.getIdentifier(), problemContext.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		List<ProblemInfo> problemInfos = PD_EventRecognition.computeProblemInfos(problemContext, event);

		if (!problemInfos.isEmpty()) {
			for (ProblemInfo problemInfo : problemInfos) {
				scenario.getGroups().declareEventForFullProblemKey(event, problemInfo.getFullProblemKey());
			}

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format(DETECT_ID_HAS_POTENTIAL_ROLE_FOR_PROBLEM_INFOS, event.getIdentifier(), problemInfos.toString()));
			}
		}
		else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Detect [%s] has NO potential role for problem [%s]", event.getIdentifier(), problemInfos.toString()));
			}
		}
	}

	/**
	 * Declares an existing problem alarm under one known key, then runs the problem-alarm-created
	 * path to attach it to its group. Any exception from that path is swallowed and logged only at
	 * debug level, so registration itself never fails and the info log is written in both cases.
	 */
	protected static void registerExistingPbAlarmForPotentialProblem(String fullProblemKey, Alarm a) {

		if (LOG.isTraceEnabled()) {
			LogHelper.method(LOG, "registerExistingPbAlarmForPotentialProblem()", String.format(" [%s][%s] ", a.getIdentifier(), fullProblemKey));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		scenario.getGroups().declareAlarmForFullProblemKey(a, fullProblemKey);

		// Collects whether the nested processing asked for a navigation refresh; only then is the
		// alarm flagged through needNavigationUpdateTemp.
		ProblemDetection.ReturnParams needUpdateForNavigation = new ProblemDetection.ReturnParams();
		try {
			PD_Process.processProblemAlarmCreatedByProblemDetection(a, needUpdateForNavigation);
			if (needUpdateForNavigation.isNeedUpdate()) {
				PD_Navigation.needNavigationUpdateTemp(a);
			}
		}
		catch (Exception e) {
			String message = String.format("Unable to check if the alarm [%s] has been created by PBD", a.getIdentifier());
			if (LOG.isDebugEnabled()) {
				LogHelper.logErrorDebug(LOG, message, e);
			}
		}

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format(DETECT_ID_HAS_POTENTIAL_ROLE_FOR_PROBLEM_INFOS, a.getIdentifier(), fullProblemKey));
		}
	}

	/**
	 * attach to a new group an alarm that is matching the problem-detection
	 *
	 * @param problem
	 * @param a
	 * @param masterFullProblemKeys
	 * @throws Exception
	 */
	protected static void attachTriggerAlarmToGroup(Alarm a, ProblemContext problem, Set<String> masterFullProblemKeys) throws Exception {

		if (LOG.isTraceEnabled())
			LogHelper.enter(LOG, "attachTriggerAlarmToGroup()", String.format(" [%s][%s] ", a.getIdentifier(), problem.getName()));

		Scenario scenario = ScenarioThreadLocal.getScenario();

		// The infos are recomputed here rather than taken from the caller; masterFullProblemKeys
		// only filters them in the per-entity branch.
		List<ProblemInfo> problemInfos = PD_AlarmRecognition.computeProblemInfos(problem, a);

		if (!problemInfos.isEmpty()) {

			List<String> fullProblemKeys = new ArrayList<>();

			// Under the same-group policy one group covers all problem entities. Its name and
			// entity come from the first info holding a non-null value, and it carries every key.
			// Example: infos with keys K1 and K2 yield one group holding [K1, K2].
			if (problem.getProblem().getProblemPolicy().isSameGroupForAllProblemEntities()) {

				String groupName = null;
				String problemEntity = null;

				for (ProblemInfo problemInfo : problemInfos) {
					if (groupName == null) {
						groupName = problemInfo.getGroupName();
					}

					if (problemEntity == null) {
						problemEntity = problemInfo.getProblemEntity();
					}

					fullProblemKeys.add(problemInfo.getFullProblemKey());
				}

				attachTriggerAlarmToGroup(a, problem, scenario, groupName, problemEntity, fullProblemKeys);
			}
			else {
				// Otherwise one group is created per info, but only for keys still in
				// masterFullProblemKeys; keys that analyzeRole removed because an existing group
				// took them are skipped. Example: infos K1 and K2 with master set {K2} create a
				// single group for K2.
				for (ProblemInfo problemInfo : problemInfos) {

					if (masterFullProblemKeys.contains(problemInfo.getFullProblemKey())) {

						fullProblemKeys = new ArrayList<>();
						fullProblemKeys.add(problemInfo.getFullProblemKey());

						attachTriggerAlarmToGroup(a, problem, scenario, problemInfo.getGroupName(), problemInfo.getProblemEntity(), fullProblemKeys);
					}
				}
			}
		}

		// Runs even when no info was computed and no group was created.
		PD_Navigation.markCandidateForDuration(problem.getProblem(), a);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachTriggerAlarmToGroup()");
		}
	}

	/**
	 * Builds a new group with this alarm as trigger, registers it in the groups registry, sets the
	 * alarm's roles, runs the problem hooks and inserts the group into the rule session. The group
	 * is registered before its problem alarm is checked, and insertion comes after the hooks and
	 * after the trigger's possible promotion to problem alarm.
	 */
	private static void attachTriggerAlarmToGroup(Alarm a, ProblemContext problem, Scenario scenario, String groupName, String problemEntity, List<String> fullProblemKeys) throws Exception {

		Group group = new Group(a, problem, groupName, problemEntity, fullProblemKeys);

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		group.setTickFlagAware(problem.getProblem().getProblemPolicy().isGroupTickFlagAware());
		group.addAlarm(a);
		group.setPriority(problem.getProblem().computeGroupPriority(a));
		scenario.getGroups().addGroupAndAttachTrigger(group);

		// If registration left the group with a problem alarm, the trigger is marked as both
		// trigger and sub alarm; otherwise it is only a candidate until a problem alarm exists.
		if (group.getProblemAlarm() != null) {
			PD_AlarmRecognition.setAsTriggerAlarm(a, group);
			PD_AlarmRecognition.setAsSubAlarm(a, group);
		}
		else {
			PD_AlarmRecognition.setAsCandidate(a, group);
		}

		// Timestamps, exclusion marking, problem alarm refresh and the sub-alarm hook run on the
		// trigger just as they do for a later sub alarm.
		PD_TimeStamp.updateGroupTimeStamps(group, a);

		PD_Service_Exclusion.markAlarmForPossibleExclusion(group, a);

		ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();

		PD_Lifecycle.refreshProblemAlarm(scenario, group, pb);

		pb.whatToDoWhenSubAlarmIsAttachedToGroup(a, group);
		PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);

		// The trigger itself may also meet the problem alarm criteria; the check is made with
		// false for the created-by-detection flag.
		if (PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, false)) {

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Attach Trigger/ProblemAlarm [%s] to group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
			}

			// Trigger is also ProblemAlarm
			PD_AlarmRecognition.setAsProblemAlarm(a, group);
			group.setProblemAlarm(a);
			((ProblemContext) group.getProblemContext()).getProblem().whatToDoWhenProblemAlarmIsAttachedToGroup(group);

			// The group already has its problem alarm, so insertion requests no problem alarm
			// creation.
			insertGroup(scenario, group, false);

			// Check for potential Trouble Ticket creation
			if (pb.isAutomaticTroubleTicketCreation(a)) {
				// A trouble ticket is requested only when the problem policy asks for one for this
				// alarm and the alarm is still NOT_HANDLED.
				if (a.getProblemState().equals(ProblemState.NOT_HANDLED)) {
					PD_TroubleTicket.requestForTroubleTicketCreation((ProblemContext) group.getProblemContext(), group);
				}
				else if (LOG.isDebugEnabled()) {
					LOG.debug(" alarm [" + a.getIdentifier() + "] is already <HANDLED>, not creating a new Trouble Ticket");
				}
			}

		}
		else {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Attach Trigger [%s] to group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
			}
			// Without a problem alarm, insertion asks for one to be planned, either directly or
			// through the GroupsRoom flag set in insertGroup.
			insertGroup(scenario, group, true);
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * A SubAlarm is an alarm attached to an existing group, but that is not the TriggerAlarm
	 *
	 * @param a
	 * @param group
	 * @throws Exception
	 */
	public static void attachSubAlarmToGroup(Alarm a, Group group) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled())
			LogHelper.enter(LOG, "attachSubAlarmToGroup()", String.format(" [%s][%s] ", a.getIdentifier(), group.getName()));

		Scenario scenario = ScenarioThreadLocal.getScenario();

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Attach SubAlarm [%s] to group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
		}
		
		// The alarm is added before its role is set. The role depends on whether the group already
		// has a problem alarm: sub alarm if so, candidate if not.
		group.addAlarm(a);

		if (group.getProblemAlarm() != null) {
			PD_AlarmRecognition.setAsSubAlarm(a, group);
		}
		else {
			PD_AlarmRecognition.setAsCandidate(a, group);
		}

		// History navigation links are made only when the group's problem alarm passes
		// isPublicNotNull; the single alarm is wrapped in a set for the shared service.
		if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
			Set<Alarm> children = new HashSet<Alarm>();
			children.add(a);
			PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, children, ((ProblemContext) group.getProblemContext()).getProblem());
		}

		PD_TimeStamp.updateGroupTimeStamps(group, a);

		ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();

		PD_Navigation.markCandidateForDuration(pb, a);

		PD_Service_Exclusion.markAlarmForPossibleExclusion(group, a);

		// The problem alarm is refreshed after the timestamp update and exclusion marking, so it
		// sees the new member. The sub-alarm hook then runs, followed by a navigation refresh of
		// the problem alarm.
		PD_Lifecycle.refreshProblemAlarm(scenario, group, pb);

		pb.whatToDoWhenSubAlarmIsAttachedToGroup(a, group);
		PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);

		// The rule-session update comes last, after all group state has changed.
		updateGroup(scenario, group);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachSubAlarmToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * A SubAlarm is an alarm attached to an existing group, but that is not the TriggerAlarm
	 *
	 * @param alarms
	 * @param group
	 * @throws Exception
	 */
	public static void attachSubAlarmsToGroup(Set<Alarm> alarms, Group group) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled())
			LogHelper.enter(LOG, "attachSubAlarmsToGroup()", group.getName());

		Scenario scenario = ScenarioThreadLocal.getScenario();

		// First pass adds every alarm and sets its role, so the whole set is in the group before
		// any history link or hook runs.
		for (Alarm a : alarms) {

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Attach SubAlarm [%s] to group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
			}
			
			group.addAlarm(a);

			if (group.getProblemAlarm() != null) {
				PD_AlarmRecognition.setAsSubAlarm(a, group);
			}
			else {
				PD_AlarmRecognition.setAsCandidate(a, group);
			}
		}

		// History navigation is done once for the whole set rather than per alarm.
		if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
			PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, alarms, ((ProblemContext) group.getProblemContext()).getProblem());
		}

		// Second pass runs the per-alarm steps of attachSubAlarmToGroup, including one
		// refreshProblemAlarm call per alarm. Problem alarm navigation and the group update run
		// once after the loop, even for an empty set.
		for (Alarm a : alarms) {

			PD_TimeStamp.updateGroupTimeStamps(group, a);

			ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();

			PD_Navigation.markCandidateForDuration(pb, a);

			PD_Service_Exclusion.markAlarmForPossibleExclusion(group, a);

			PD_Lifecycle.refreshProblemAlarm(scenario, group, pb);

			pb.whatToDoWhenSubAlarmIsAttachedToGroup(a, group);
		}

		PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);

		updateGroup(scenario, group);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachSubAlarmsToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * An InheritedAlarm is an alarm attached to an existing group but non candidate of the group
	 *
	 * @param alarms
	 * @param group
	 * @throws Exception
	 */
	public static void attachInheritedAlarmsToGroup(Set<Alarm> alarms, Group group) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled())
			LogHelper.enter(LOG, "attachInheritedAlarmsToGroup()", group.getName());

		Scenario scenario = ScenarioThreadLocal.getScenario();

		// Inherited alarms go into the group's separate inherited collection and get the inherited
		// role only. Unlike sub alarms, they get no timestamp update, exclusion marking or problem
		// alarm refresh.
		for (Alarm a : alarms) {

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("Attach InheritedAlarm [%s] to group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
			}
			group.addInheritedAlarm(a);

			PD_AlarmRecognition.setAsInheritedAlarm(a, group);
		}

		if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
			PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, alarms, ((ProblemContext) group.getProblemContext()).getProblem());
		}

		// Each inherited alarm gets its own navigation update and the problem's inherited-alarm
		// hook.
		for (Alarm a : alarms) {
			ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();
			PD_Service_Navigation.needNavigationUpdate(scenario, a);
			pb.whatToDoWhenInheritedAlarmIsAttachedToGroup(a, group);
		}

		updateGroup(scenario, group);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachInheritedAlarmsToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/** When something (sub-alarm & co) is added to a group, the group has to be notified (among other things)
	 *
	 * @param scenario
	 * @param group
	 */
	private static void updateGroup(Scenario scenario, Group group) {

		// When the problems implementation has no GroupsRoom, the rule session is updated at once;
		// otherwise an UPDATE action is queued on the room instead of touching the session. The
		// cast requires scenario.getProblems() to be a ProblemsImpl, or a ClassCastException is
		// raised.
		GroupsRoom gRoom = ((ProblemsImpl) scenario.getProblems()).getGroupsRoom();

		if (gRoom == null) {
			scenario.getSession().update(group);
		}
		else {
			gRoom.addGroupAction(group, GroupsRoom.ActionWM.UPDATE);
		}

	}

	/**
	 * Counterpart of updateGroup for new groups. With no GroupsRoom the group is inserted into the
	 * session and, if asked, problem alarm creation is planned right away. With a room the INSERT
	 * is queued, and the request is stored as the group variable RequestPbAlarmCreation set to
	 * true instead of calling requestForProblemAlarmCreation here.
	 */
	private static void insertGroup(Scenario scenario, Group group, boolean requestPbAlarmCreation) {

		GroupsRoom gRoom = ((ProblemsImpl) scenario.getProblems()).getGroupsRoom();

		if (gRoom == null) {
			scenario.getSession().insert(group);
			if (requestPbAlarmCreation) {
				requestForProblemAlarmCreation(group);
			}
		}
		else {
			if (requestPbAlarmCreation) {
				group.getVar().put("RequestPbAlarmCreation", true);
			}
			gRoom.addGroupAction(group, GroupsRoom.ActionWM.INSERT);
		}

	}

	/**
	 * attach problem alarm to group
	 *
	 * @param a
	 * @param group
	 *            : never null
	 * @param updateGroup
	 * @throws Exception
	 */
	protected static void attachProblemAlarmToGroup(Alarm a, Group group, boolean updateGroup) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "attachProblemAlarmToGroup()", String.format(" [%s][%s] ", a.getIdentifier(), group.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		// If the group's current problem alarm is an internal one being converted, the new alarm
		// replaces it first, and only then is the old internal alarm retracted from the session.
		if (IM_Service_InternalAlarm.isInternalBeingConverted(group.getProblemAlarm())) {

			InternalAlarm oldInternalProblemAlarm = (InternalAlarm)group.getProblemAlarm();
			PD_Service_ProblemAlarm.replaceProblemAlarm(scenario, group, a);
			scenario.getSession().retract(oldInternalProblemAlarm);
		}

		ProblemInterface problem = (ProblemInterface) group.getProblemContext().getProblem();

		// implement feature __only_one_problem_alarm_per_problem_family__
		MainPolicy mainPolicy = PD_Service_Util.retrieveGeneralBehaviorDefault(scenario).getMainPolicy();
		// With the one-problem-alarm-per-family option, each lower-priority group of the same
		// family returned by the group service loses its problem alarm. The alarm is cleared, its
		// role in that group is forced to No, and the group's reference is set to null, all before
		// the new alarm is attached here.
		if (mainPolicy.isOnlyOnePbAlarmPerProblemFamily()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("PD_Process: attachProblemAlarmToGroup(). The __only_one_problem_alarm_per_problem_family__ feature is activated, check if there is a lower priority problem alarm in the same family of groups");
			}

			Collection<Group> lowerGroups = PD_Service_Group.isThereLowerPbAlarmInSameFamily(group);
			if (!lowerGroups.isEmpty()) {
				for (Group lowerGroup : lowerGroups) {
					if (LOG.isInfoEnabled()) {
						LOG.info("PD_Process: attachProblemAlarmToGroup(), CLEARING immediately problem alarm [" + lowerGroup.getProblemAlarm().getIdentifier() + "]  (only one problem alarm per problem family)");
					}
					PD_Service_Action.clearAlarm(scenario, lowerGroup.getProblemAlarm(), problem);
					PD_Service_Group.forceRole(lowerGroup, lowerGroup.getProblemAlarm(), Qualifier.No);
					lowerGroup.setProblemAlarm(null);
				}
			}
			else {
				if (LOG.isTraceEnabled()) {
					LOG.trace("attachProblemAlarmToGroup(): There is no lower problem alarm in the family [" + problem.getProblemFamilyName(group.getTriggerEvent()) + "] of" + " the group ["
							+ group.getName() + "]");
				}
			}
		}

		// The new alarm gets its role and becomes the group's problem alarm; the master creation
		// pending flag is then reset and the actionId variable dropped.
		PD_AlarmRecognition.setAsProblemAlarm(a, group);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Attach ProblemAlarm [%s] to group [%s][%s] ", a.getIdentifier(), group.getName(), group.hashCode()));
		}

		group.setProblemAlarm(a);

		group.setMasterCreationPending(false);
		group.getVar().remove("actionId");

		// The problemAlarm group variable is consumed here whatever its value; only the exact
		// value computeClearance triggers an immediate clearance computation now that the group
		// has its problem alarm.
		Object v = group.getVar().remove("problemAlarm");
		if ("computeClearance".equals(v)) {
			PD_Lifecycle.computeProblemAlarmClearance(group);
		}

		// Member qualifiers are refreshed only outside a master clearance, and not when the new
		// problem alarm is the group's own trigger alarm: update becomes false exactly when a is
		// the same object as the trigger.
		if (!group.isMasterClearanceOnGoing()) { // we are not in the context of
			// a clear/ clearProblemAlarm
			// action
			boolean update = true;
			// Example: a group triggered by an event always refreshes; a group triggered by alarm
			// X skips the refresh when X itself becomes the problem alarm.
			if (group.getTriggerEvent() instanceof Alarm) {
				update = a != group.getTriggerEvent();
			}
			if (update) { // refresh the alarm list
				// (qualifier)

				synchronized (group.getAlarmsMap()) {

					// The alarms map lock keeps the list stable while qualifiers are rewritten and
					// history links made. updateQualifierForAlarmsInGroup takes the same monitor
					// again, which Java allows because monitors are reentrant.
					updateQualifierForAlarmsInGroup(group);

					if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
						PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, group.getAlarmList(), problem);
					}
				}

				// Inherited alarms are linked and queued for navigation only when the problem
				// alarm passes isPublicNotNull; otherwise the lock is taken and nothing is done.
				synchronized (group.getInheritedAlarmsMap()) {

					Collection<Alarm> inheritedAlarmList = group.getInheritedAlarmList();

					if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
						PD_Service_Action.associateAlarmsForHistoryNavigation(scenario, group, inheritedAlarmList, problem);

						for (Alarm inheritedAlarm : inheritedAlarmList) {
							PD_Service_Navigation.needNavigationUpdate(scenario, inheritedAlarm);
						}
					}
				}
			}
		}

		// The problem policy decides on ticket creation from the trigger event, but the
		// NOT_HANDLED check is made on the new problem alarm.
		if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm()) && problem.isAutomaticTroubleTicketCreation(group.getTriggerEvent())) {
			if (a.getProblemState().equals(ProblemState.NOT_HANDLED)) {
				PD_TroubleTicket.requestForTroubleTicketCreation((ProblemContext) group.getProblemContext(), group);
			}
			else if (LOG.isDebugEnabled()) {
				LOG.debug("Problem alarm [" + a.getIdentifier() + "] is already <HANDLED>, not creating a new Trouble Ticket");
			}
		}

		problem.whatToDoWhenProblemAlarmIsAttachedToGroup(group);

		// attachAlarmToGroup passes false here and leaves the rule-session update to the following
		// sub-alarm step, if any.
		if (updateGroup) {
			updateGroup(scenario, group);
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachProblemAlarmToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * Generate a problemAlarm for this group :
	 *
	 * @param group
	 * @param isInternal
	 */
	public static void createProblemAlarm(Group group, boolean isInternal) {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "createProblemAlarm()", group.getName() + ", internal=" + isInternal);
		}

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Create ProblemAlarm for group [%s][%s]", group.getName(), group.hashCode()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		ProblemInterface problem = ((ProblemContext) group.getProblemContext()).getProblem();

		// The flag chooses between an internal problem alarm and a regular one; both are built by
		// the action service from the group and its problem.
		if (isInternal) {
			PD_Service_Action.createInternalProblemAlarm(scenario, group, problem);
		}
		else {
			PD_Service_Action.createProblemAlarm(scenario, group, problem);
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "createProblemAlarm()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * Tries two roles for an alarm arriving in an existing group: problem alarm first, then sub
	 * alarm. The problem alarm path skips the group update, while the sub alarm path performs it.
	 */
	protected static void attachAlarmToGroup(Group group, Alarm a) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "attachAlarmToGroup()", String.format(" [%s][%s] ", a.getIdentifier(), group.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Analyzing context of Alarm [%s]", a.getIdentifier()));
		}

		// Whether the alarm is a problem alarm produced by problem detection is passed on to the
		// problem alarm matching check.
		boolean isMatchingPbAlarmCreatedByPBD = PD_Service_ProblemAlarm.isMatchingProblemAlarmCreatedByProblemDetection(scenario, a);

		if (PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, isMatchingPbAlarmCreatedByPBD)) {
			PD_Process.attachProblemAlarmToGroup(a, group, false);

			PD_Service_Navigation.needNavigationUpdate(scenario, a);
		}
		// Sub alarm attachment requires that the alarm hold no candidate, sub or problem alarm
		// role in this group and fall in the group's time window. Navigation is then refreshed
		// only when the problem alarm passes isPublicNotNull.
		if (!PD_AlarmRecognition.isSetAsCandidateAlarm(a, group) && !PD_AlarmRecognition.isSetAsSubAlarm(a, group) && !PD_AlarmRecognition.isSetAsProblemAlarm(a, group) && PD_Recognition.isMatchingTimeWindow(a, group)) {
			PD_Process.attachSubAlarmToGroup(a, group);
			if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
				PD_Service_Navigation.needNavigationUpdate(scenario, a);
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachAlarmToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * For each problem named in the event's passing filters, tries existing groups first, then
	 * opens trigger groups or marks the event as candidate. Failures are contained per problem:
	 * the error is logged, the scenario is set Degraded with the message, and the loop moves on to
	 * the next problem.
	 */
	protected static void analyzeRoleOfNewEventForEachProblemAndItsGroups(Event event, ProblemDetection.ReturnParams needUpdateForNavigation, String problemOfPbAlarmRecognition) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "analyzeRoleOfNewEventForEachProblemAndItsGroups()", event.getIdentifier());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		for (String problemName : event.getPassingFilters()) {

			if (NDC_LOG.isDebugEnabled()) {
				MDC.put("problem", problemName);
			}

			try {

				// Filter names with no problem in the map are skipped without logging.
				ProblemContext problemContext = (ProblemContext) scenario.getProblems().getMap().get(problemName);

				if (problemContext != null) {

					// A problem is skipped when it is the one whose problem alarm was just
					// recognised, unless its policy lets a problem alarm trigger another group of
					// the same problem. Events missing enrichment information for the problem are
					// skipped too.
					if (problemContext.getProblem().getProblemPolicy().getProblemAlarm().isProblemAlarmCanTriggerAnotherGroupForSameProblem() || !problemName.equals(problemOfPbAlarmRecognition)) {

						if (!PD_Service_Enrichment.isEventMissingInformation(event, problemName)) {

							if (LOG.isDebugEnabled()) {
								LOG.debug(String.format("Analyzing [%s] in the context of Problem %s", event.getIdentifier(), problemContext.getName()));
							}

							boolean foundGroupMatching = false;

							List<ProblemInfo> problemInfos = PD_EventRecognition.computeProblemInfos(problemContext, event);

							if (!problemInfos.isEmpty()) {

								// Keys and candidate groups are gathered over all infos, with
								// groups merged into a set obtained from the groups registry.
								Set<String> fullProblemKeys = new HashSet<>();

								Set<Group> groups = scenario.getGroups().newGroupSet();
								for (ProblemInfo problemInfo : problemInfos) {
									fullProblemKeys.add(problemInfo.getFullProblemKey());

									groups.addAll(scenario.getGroups().getGroupFromFullProblemKey(problemInfo.getFullProblemKey()));
								}

								// analyzeRole removes from fullProblemKeys the keys of each group
								// that took the event, so afterwards the set holds only unclaimed
								// keys.
								if (PD_Process.analyzeRole(event, needUpdateForNavigation, scenario, fullProblemKeys, groups)) {
									foundGroupMatching = true;
								}

								// New trigger groups are considered when no group matched, or,
								// under the per-entity policy, when unclaimed keys remain.
								// Example: with keys {K1, K2}, a K1 group that takes the event
								// leaves {K2}. Per entity, a trigger group for K2 is opened; under
								// the same-group policy nothing more happens.
								if ((!foundGroupMatching) || (!problemContext.getProblem().getProblemPolicy().isSameGroupForAllProblemEntities() && !fullProblemKeys.isEmpty())) {

									if (LOG.isDebugEnabled()) {
										LOG.debug("No existing group matching this event");
									}

									// Trigger matching is checked before candidate matching. A
									// candidate event only asks for a navigation update when the
									// main policy marks candidates.
									if ((PD_EventRecognition.isMatchingTriggerEvent(event, problemContext))) {
										PD_Process.attachTriggerEventToGroup(event, problemContext, fullProblemKeys);
										needUpdateForNavigation.needUpdate();
									}
									else if ((PD_EventRecognition.isMatchingCandidateEvent(event, problemContext))) {
										if (LOG.isInfoEnabled()) {
											LOG.info(String.format("Event [%s] is candidate for problem [%s]", event.getIdentifier(), problemContext.getName()));
										}
										if ((PD_Service_Util.retrieveGeneralBehaviorDefault(scenario).getMainPolicy().getCandidateVisibility().isMarkCandidate())) {
											needUpdateForNavigation.needUpdate();
										}

									}
								}
							}
						}

					}

				}

			}
			catch (Exception e) {
				String message = String.format("Unable to analyze role of event [%s] for Problem[%s]", event.getIdentifier(), problemName);

				LogHelper.logErrorDebug(LOG, message, e);
				scenario.setStatus(message + e.getMessage(), ScenarioStatus.Degraded);

			}

			if (NDC_LOG.isDebugEnabled()) {
				MDC.remove("problem");
			}

		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "analyzeRoleOfNewEventForEachProblemAndItsGroups()");
		}
	}

	/**
	 * attach to a new group an event that is matching the problem-detection
	 *
	 * @param problem
	 * @param event
	 * @param masterFullProblemKeys
	 * @throws Exception
	 */
	protected static void attachTriggerEventToGroup(Event event, ProblemContext problem, Set<String> masterFullProblemKeys) throws Exception {

		if (LOG.isTraceEnabled())
			LogHelper.enter(LOG, "attachTriggerEventToGroup()", String.format(" [%s][%s] ", event.getIdentifier(), problem.getName()));

		Scenario scenario = ScenarioThreadLocal.getScenario();

		// Same selection as attachTriggerAlarmToGroup, based on event recognition: one group for
		// all keys under the same-group policy, otherwise one group per key still in
		// masterFullProblemKeys. Unlike the alarm version, no candidate duration is marked.
		List<ProblemInfo> problemInfos = PD_EventRecognition.computeProblemInfos(problem, event);

		if (!problemInfos.isEmpty()) {

			List<String> fullProblemKeys = new ArrayList<>();

			if (problem.getProblem().getProblemPolicy().isSameGroupForAllProblemEntities()) {

				String groupName = null;
				String problemEntity = null;

				for (ProblemInfo problemInfo : problemInfos) {
					if (groupName == null) {
						groupName = problemInfo.getGroupName();
					}

					if (problemEntity == null) {
						problemEntity = problemInfo.getProblemEntity();
					}

					fullProblemKeys.add(problemInfo.getFullProblemKey());
				}

				attachTriggerEventToGroup(event, problem, scenario, groupName, problemEntity, fullProblemKeys);
			}
			else {
				for (ProblemInfo problemInfo : problemInfos) {

					if (masterFullProblemKeys.contains(problemInfo.getFullProblemKey())) {

						fullProblemKeys = new ArrayList<>();
						fullProblemKeys.add(problemInfo.getFullProblemKey());

						attachTriggerEventToGroup(event, problem, scenario, problemInfo.getGroupName(), problemInfo.getProblemEntity(), fullProblemKeys);
					}
				}
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachTriggerEventToGroup()");
		}
	}

	/**
	 * Event version of the private trigger attachment. Roles follow whether registration gave the
	 * group a problem alarm, the trigger-event hook runs, and the group is inserted, requesting
	 * problem alarm creation only when it has none. Trouble ticket creation depends only on the
	 * problem policy for the event; no problem state is checked.
	 */
	private static void attachTriggerEventToGroup(Event event, ProblemContext problem, Scenario scenario, String groupName, String problemEntity, List<String> fullProblemKeys) throws Exception {

		Group group = new Group(event, problem, groupName, problemEntity, fullProblemKeys);

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		group.setTickFlagAware(problem.getProblem().getProblemPolicy().isGroupTickFlagAware());
		group.addEvent(event);
		group.setPriority(problem.getProblem().computeGroupPriority(event));
		scenario.getGroups().addGroupAndAttachTrigger(group);

		if (group.getProblemAlarm() != null) {
			PD_EventRecognition.setAsTriggerEvent(event, group);
			PD_EventRecognition.setAsSubEvent(event, group);
		}
		else {
			PD_EventRecognition.setAsCandidate(event, group);
		}

		problem.getProblem().whatToDoWhenTriggerEventIsAttachedToGroup(event, group);

		insertGroup(scenario, group, group.getProblemAlarm() == null);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Attach Trigger [%s] to group [%s][%s]", event.getIdentifier(), group.getName(), group.hashCode()));
		}

		if (problem.getProblem().isAutomaticTroubleTicketCreation(event)) {
			PD_TroubleTicket.requestForTroubleTicketCreation((ProblemContext) group.getProblemContext(), group);
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * @param scenario
	 * @param event
	 * @return the list of existing BasicProblem according to the passingFilters (as problemIds)
	 */
	private static List<ProblemContext> getListOfProblems(Scenario scenario, Event event) {
		ArrayList<ProblemContext> list = new ArrayList<>();

		for (String problemName : event.getPassingFilters()) {
			// Each passing filter name is looked up in the problems map. Missing names are logged
			// at trace level and dropped; found ones are cast to ProblemContext and kept in filter
			// order.
			BasicProblem p = (BasicProblem) scenario.getProblems().getMap().get(problemName);
			if (p != null) {
				list.add((ProblemContext)p);
			} else {
				if (LOG.isTraceEnabled()) {
					LOG.trace("problem not found : " + problemName);
				}
			}
		}

    // At trace level the exit log lists the names of the problems kept.
    if (LOG.isTraceEnabled()) {
		List<String> s = new ArrayList<>();
		for (ProblemContext p : list) {
			s.add(p.getName());
		}
		LogHelper.exit(LOG,"getListOfProblems()", s.toString());
    }

		return list;
	}

	/**
	 * Alarm counterpart of analyzeRoleOfNewEventForEachProblemAndItsGroups, iterating the problems
	 * resolved by getListOfProblems. It applies the same skip rules, key bookkeeping and
	 * per-problem Degraded handling.
	 */
	protected static void analyzeRoleOfNewAlarmForEachProblemAndItsGroups(Alarm a, ProblemDetection.ReturnParams needUpdateForNavigation, String problemOfPbAlarmRecognition) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "analyzeRoleOfNewAlarmForEachProblemAndItsGroups()", a.getIdentifier());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		for (ProblemContext problemContext : getListOfProblems(scenario, a)) {

			String problemName = problemContext.getName();

			if (NDC_LOG.isDebugEnabled()) {
				MDC.put("problem", problemName);
			}

			try {

                if (problemContext.getProblem().getProblemPolicy().getProblemAlarm().isProblemAlarmCanTriggerAnotherGroupForSameProblem() || !problemName.equals(problemOfPbAlarmRecognition)) {
                    if (!PD_Service_Enrichment.isEventMissingInformation(a, problemName)) {

                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Analyzing context of Problem %s", problemContext.getName()));
                        }

                        boolean foundGroupMatching = false;

                        List<ProblemInfo> problemInfos = PD_AlarmRecognition.computeProblemInfos(problemContext, a);

                        if (!problemInfos.isEmpty()) {

                            Set<String> fullProblemKeys = new HashSet<>();

                            Set<Group> groups = scenario.getGroups().newGroupSet();
                            for (ProblemInfo problemInfo : problemInfos) {
                                fullProblemKeys.add(problemInfo.getFullProblemKey());

                                groups.addAll(scenario.getGroups().getGroupFromFullProblemKey(problemInfo.getFullProblemKey()));
                            }

                            if (PD_Process.analyzeRole(a, needUpdateForNavigation, scenario, fullProblemKeys, groups)) {
                                foundGroupMatching = true;
                            }

                            if ((!foundGroupMatching) || (!problemContext.getProblem().getProblemPolicy().isSameGroupForAllProblemEntities() && !fullProblemKeys.isEmpty())) {

                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("No existing group matching this alarm");
                                }

                                // A matching trigger alarm opens groups only for unclaimed keys. A
                                // candidate alarm is marked for its duration and asks for
                                // navigation only when the main policy marks candidates.
                                if ((PD_AlarmRecognition.isMatchingTriggerAlarm(a, problemContext))) {
                                    PD_Process.attachTriggerAlarmToGroup(a, problemContext, fullProblemKeys);
                                    needUpdateForNavigation.needUpdate();
                                }
                                else if ((PD_AlarmRecognition.isMatchingCandidateAlarm(a, problemContext))) {
                                    if (LOG.isInfoEnabled()) {
                                        LOG.info(String.format("Alarm [%s] is candidate for problem [%s]", a.getIdentifier(), problemContext.getName()));
                                    }

                                    if ((PD_Service_Util.retrieveGeneralBehaviorDefault(scenario).getMainPolicy().getCandidateVisibility().isMarkCandidate())) {
                                        PD_Navigation.markCandidateForDuration(problemContext.getProblem(), a);
                                        needUpdateForNavigation.needUpdate();
                                    }
                                }
                            }
                        }

                    }
                }

			}
			catch (Exception e) {
				String message = String.format("Unable to analyze role of alarm [%s] for Problem[%s]", a.getIdentifier(), problemName);

				LogHelper.logErrorDebug(LOG, message, e);
				scenario.setStatus(message + e.getMessage(), ScenarioStatus.Degraded);

			}

			if (NDC_LOG.isDebugEnabled()) {
				MDC.remove("problem");
			}

		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "analyzeRoleOfNewAlarmForEachProblemAndItsGroups()");
		}
	}

	/**
	 * Offers the alarm to each given group and returns whether it holds any role in at least one
	 * of them. It also removes the keys of those groups from fullProblemKeys, a set shared with
	 * the caller. Null or empty groups return false and leave the keys untouched.
	 */
	public static boolean analyzeRole(Alarm a, ProblemDetection.ReturnParams needUpdateForNavigation, Scenario scenario, Set<String> fullProblemKeys, Set<Group> groups) throws Exception {
		boolean foundGroupMatching = false;

		if (groups != null && !groups.isEmpty()) {

			// possible group on this problem
			for (Group group : groups) {

				if (NDC_LOG.isDebugEnabled()) {
					MDC.put("group", group.toString());
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Analyzing alarm [" + a.getIdentifier() + "] in the context of Group " + " [%s][%s] ", group.hashCode(), group.getName()));
				}

				boolean isMatchingPbAlarmCreatedByPBD = PD_Service_ProblemAlarm.isMatchingProblemAlarmCreatedByProblemDetection(scenario, a);

				// Problem alarm matching is tried before sub alarm matching, so a group takes the
				// alarm in at most one of the two roles per pass. A new problem alarm asks for
				// navigation only if it passes isPublicNotNull; a sub alarm asks when the group's
				// problem alarm passes isPublicOrNull.
				if (PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, isMatchingPbAlarmCreatedByPBD)) {
					PD_Process.attachProblemAlarmToGroup(a, group, true);

					if (IM_Service_InternalAlarm.isPublicNotNull(a)) {
						needUpdateForNavigation.needUpdate();
					}
				}
				else if (PD_AlarmRecognition.isMatchingSubAlarmButNotYetAttached(a, group)) {

					PD_Process.attachSubAlarmToGroup(a, group);

					if (IM_Service_InternalAlarm.isPublicOrNull(group.getProblemAlarm())) {
						needUpdateForNavigation.needUpdate();
					}
				}

				// The check covers any role, including ones set before this call, so a group that
				// already held the alarm also counts as matched and gives up its keys.
				if (!PD_AlarmRecognition.isNotYetSetAs(a, group)) {

					foundGroupMatching = true;

					fullProblemKeys.removeAll(group.getFullProblemKeys());
				}

				if (NDC_LOG.isDebugEnabled()) {
					MDC.remove("group");
				}

			}
		}
		return foundGroupMatching;
	}

	/**
	 * Event version of analyzeRole: only sub event attachment is tried, and each attachment asks
	 * for a navigation update. Matched groups remove their keys from fullProblemKeys as in the
	 * alarm version.
	 */
	public static boolean analyzeRole(Event event, ProblemDetection.ReturnParams needUpdateForNavigation, Scenario scenario, Set<String> fullProblemKeys, Set<Group> groups) throws Exception {
		boolean foundGroupMatching = false;

		if (groups != null && !groups.isEmpty()) {

			// possible group on this problem
			for (Group group : groups) {

				if (NDC_LOG.isDebugEnabled()) {
					MDC.put("group", group.toString());
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Analyzing event [" + event.getIdentifier() + "] in the context of Group " + " [%s][%s] ", group.hashCode(), group.getName()));
				}

				if (PD_EventRecognition.isMatchingSubEventButNotYetAttached(event, group)) {

					PD_Process.attachSubEventToGroup(event, group);

					needUpdateForNavigation.needUpdate();
				}

				if (!PD_EventRecognition.isNotYetSetAs(event, group)) {

					foundGroupMatching = true;

					fullProblemKeys.removeAll(group.getFullProblemKeys());
				}

				if (NDC_LOG.isDebugEnabled()) {
					MDC.remove("group");
				}

			}
		}
		return foundGroupMatching;
	}

	/**
	 * Links a problem alarm produced by problem detection back to a group and returns the problem
	 * name read from it. The search goes from specific to general: groups of the named trigger
	 * whose name equals the extracted group name, then any group with that name. If both fail, a
	 * new group is built when the policy allows; otherwise the alarm is terminated.
	 */
	protected static String processProblemAlarmCreatedByProblemDetection(Alarm a, ProblemDetection.ReturnParams needUpdateForNavigation) throws Exception {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "processProblemAlarmCreatedByProblemDetection()", a.getIdentifier());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		boolean foundGroupMatching = false;

		String groupName = PD_Service_ProblemAlarm.extractGroupNameFromProblemAlarmCreatedByProblemDetection(scenario, a);

		// The problem name is the text extracted between <p> and </p> in the group name; for a
		// group name containing <p>P1</p> it is P1. A name unknown to the problems map raises
		// UcaException.
		String problemOfPbAlarmRecognition = IM_Service_Util.extractSubString(groupName, "<p>", "</p>");

		ProblemContext problemContext = (ProblemContext) scenario.getProblems().getMap().get(problemOfPbAlarmRecognition);

		if (problemContext == null) {
			throw new UcaException("Unable to retrieve problemContext: " + problemOfPbAlarmRecognition);
		}

		// The trigger identifier is looked up in the session's alarm map first and only then in
		// its event map; triggerTypeAlarm records which map supplied the trigger.
		String triggerIdentifier = PD_Service_ProblemAlarm.extractTriggerFromProblemAlarmCreatedByProblemDetection(scenario, a);
		AlarmFact triggerFact = scenario.getSession().findAlarmInMap(triggerIdentifier);

		Event trigger = null;
		if (triggerFact != null) {
			trigger = triggerFact.getAlarm();
		}

		boolean triggerTypeAlarm = true;

		if (trigger != null) {

			Set<Group> groupsOfTrigger = scenario.getGroups().getGroupsOfAnAlarm((Alarm) trigger);

			if (groupsOfTrigger != null && !groupsOfTrigger.isEmpty()) {
				for (Group group : groupsOfTrigger) {

					Event triggerEvent = group.getTriggerEvent();

					// A group qualifies only if its trigger is the same object as the found
					// trigger alarm, its name equals the extracted group name, and it still awaits
					// this problem alarm. Every qualifying group gets the alarm.
					if ((triggerEvent instanceof Alarm) && (triggerEvent == trigger) && group.getName().compareTo(groupName) == 0 && PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, true)) {
						PD_Process.attachProblemAlarmToGroup(a, group, true);

						if (IM_Service_InternalAlarm.isPublicNotNull(a)) {
							needUpdateForNavigation.needUpdate();
						}

						foundGroupMatching = true;
					}
				}
			}

		}
		else {

			EventFact triggerEventFact = scenario.getSession().findEventInMap(triggerIdentifier);

			if (triggerEventFact != null) {
				trigger = triggerEventFact.getEvent();
				triggerTypeAlarm = false;
			}

			if (trigger != null) {

				Set<Group> groupsOfTrigger = scenario.getGroups().getGroupsOfAnEvent(trigger);
				if (groupsOfTrigger != null && !groupsOfTrigger.isEmpty()) {
					for (Group group : groupsOfTrigger) {

						if ((trigger == group.getTriggerEvent()) && group.getName().compareTo(groupName) == 0 && PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, true)) {
							PD_Process.attachProblemAlarmToGroup(a, group, true);
							if (IM_Service_InternalAlarm.isPublicNotNull(a)) {
								needUpdateForNavigation.needUpdate();
							}
							foundGroupMatching = true;
						}
					}
				}

			}
			else {

				if (LOG.isDebugEnabled()) {
					LOG.debug("No trigger has been found. Keep it under the elbow");
				}
				// With no trigger in either map, the identifier is kept in the alarm's PD-trigger
				// variable, and matching falls back to the group name alone.
				a.getVar().put("PD-trigger", triggerIdentifier);
			}

		}

		if (!foundGroupMatching) {

			// Fallback over all groups registered under the same name. Each group can take the
			// alarm as problem alarm or, failing that, as sub alarm, and any role found sets
			// foundGroupMatching. Unlike analyzeRole, no keys are removed here.
			Set<Group> groups = scenario.getGroups().getGroup(groupName);
			if (groups != null && !groups.isEmpty()) {

				if (LOG.isDebugEnabled()) {
					LOG.debug("[" + groups.size() + "] group(s) with same groupName");
				}

				for (Group group : groups) {

					if (NDC_LOG.isDebugEnabled()) {
						MDC.put("group", group.toString());
					}

					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format(ANALYSING_GROUP_CONTEXT, group.hashCode(), group.getName()));
					}

					if (PD_AlarmRecognition.isMatchingProblemAlarmButNotYetAttached(a, group, true)) {
						PD_Process.attachProblemAlarmToGroup(a, group, true);

						if (IM_Service_InternalAlarm.isPublicNotNull(a)) {
							needUpdateForNavigation.needUpdate();
						}
					}
					else if (PD_AlarmRecognition.isMatchingSubAlarmButNotYetAttached(a, group)) {
						PD_Process.attachSubAlarmToGroup(a, group);

						if (IM_Service_InternalAlarm.isPublicOrNull(group.getProblemAlarm())) {
							needUpdateForNavigation.needUpdate();
						}
					}

					if (!PD_AlarmRecognition.isNotYetSetAs(a, group)) {
						foundGroupMatching = true;
					}

					if (NDC_LOG.isDebugEnabled()) {
						MDC.remove("group");
					}

				}
			}
		}

		if (!foundGroupMatching) {
			// Still unmatched: the problem policy decides between building a group around this
			// alarm and terminating it.
			if (problemContext.getProblem().getProblemPolicy().isProblemAlarmAbleToCreateGroup()) {

				// The entity is the text between <e> and </e> in the group name. The problem
				// computes a key from the alarm and that entity, and this key becomes the group's
				// only full problem key.
				String problemEntity = IM_Service_Util.extractSubString(groupName, "<e>", "</e>");

				String problemKey = problemContext.getProblem().computeProblemKey(a, problemEntity);

				List<String> fullProblemKeys = new ArrayList<>();
				fullProblemKeys.add(PD_Recognition.buildFullProblemKey(problemContext.getName(), problemKey));

				Group group = null;
				// A known trigger is used to build the group, gets trigger and sub roles, and is
				// added as alarm or event according to triggerTypeAlarm. Without a trigger, the
				// group is built from the problem alarm itself and no member is added here.
				if (trigger != null) {
					group = new Group(trigger, problemContext, groupName, problemEntity, fullProblemKeys);

					if (triggerTypeAlarm) {
						PD_AlarmRecognition.setAsTriggerAlarm((Alarm) trigger, group);
						PD_AlarmRecognition.setAsSubAlarm((Alarm) trigger, group);
						group.addAlarm((Alarm) trigger);
					}
					else {
						PD_EventRecognition.setAsTriggerEvent(trigger, group);
						PD_EventRecognition.setAsSubEvent(trigger, group);
						group.addEvent(trigger);
					}

					PD_Navigation.needNavigationUpdateTemp(trigger);
				}
				else {
					group = new Group(a, problemContext, groupName, problemEntity, fullProblemKeys);
				}

				if (NDC_LOG.isDebugEnabled()) {
					MDC.put("group", group.toString());
				}

				// Priority is computed from the problem alarm even when a separate trigger exists.
				group.setPriority(problemContext.getProblem().computeGroupPriority(a));
				group.setTickFlagAware(problemContext.getProblem().getProblemPolicy().isGroupTickFlagAware());
				scenario.getGroups().addGroupAndAttachTrigger(group);

				if (LOG.isInfoEnabled()) {
					LOG.info(String.format("Alarm [%s] is ProblemAlarm for new group [%s][%s]", a.getIdentifier(), group.getName(), group.hashCode()));
				}
				PD_AlarmRecognition.setAsProblemAlarm(a, group);
				group.setProblemAlarm(a);

				ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();
				pb.whatToDoWhenProblemAlarmIsAttachedToGroup(group);

				// When the trigger is an alarm, it is used for timestamps, problem alarm refresh
				// and the sub-alarm hook. An event trigger gets only the sub-event hook. Without a
				// trigger, the problem alarm takes the trigger's place in those three steps.
				if (trigger != null) {
					if (triggerTypeAlarm) {
						PD_TimeStamp.updateGroupTimeStamps(group, (Alarm) trigger);

						PD_Lifecycle.refreshProblemAlarm(scenario, group, pb);

						((ProblemContext) group.getProblemContext()).getProblem().whatToDoWhenSubAlarmIsAttachedToGroup((Alarm) trigger, group);
					}
					else {
						((ProblemContext) group.getProblemContext()).getProblem().whatToDoWhenSubEventIsAttachedToGroup(trigger, group);
					}
				}
				else {
					PD_TimeStamp.updateGroupTimeStamps(group, a);

					PD_Lifecycle.refreshProblemAlarm(scenario, group, pb);

					((ProblemContext) group.getProblemContext()).getProblem().whatToDoWhenSubAlarmIsAttachedToGroup(a, group);
				}

				// Inserted without a creation request because the group already has its problem
				// alarm; a navigation update is requested afterwards in every case.
				insertGroup(scenario, group, false);

				if (pb.isAutomaticTroubleTicketCreation(group.getTriggerEvent())) {
					if (a.getProblemState().equals(ProblemState.NOT_HANDLED)) {
						PD_TroubleTicket.requestForTroubleTicketCreation((ProblemContext) group.getProblemContext(), group);
					}
					else if (LOG.isDebugEnabled()) {
						LOG.debug("Problem alarm [" + a.getIdentifier() + "] is already <HANDLED>, not creating a new Trouble Ticket");
					}
				}

				needUpdateForNavigation.needUpdate();

				if (NDC_LOG.isDebugEnabled()) {
					MDC.remove("group");
				}

			}
			else {

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Alarm [%s] does not correspond to any group. Terminating it", a.getIdentifier()));
				}

				PD_Service_Action.terminateAlarm(scenario, a, problemContext.getProblem());
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "processProblemAlarmCreatedByProblemDetection()", problemOfPbAlarmRecognition);
		}

		return problemOfPbAlarmRecognition;
	}

	/**
	 * Plans delayed problem alarm creation through a watchdog item, but only for a bundle master
	 * group; any other group returns at once.
	 */
	protected static void requestForProblemAlarmCreation(Group group) {

		if (!PD_Bundle.isBundleMasterGroup(group)) {
			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("ProblemAlarm creation not planned because not a master group"));
			}
			return;
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		ProblemInterface p = ((ProblemContext) group.getProblemContext()).getProblem();

		// A null from computeDelayForProblemAlarmCreation falls back to the problem's creation
		// delay for the trigger event.
		Long customDelay = p.computeDelayForProblemAlarmCreation(group.getTriggerEvent());

		if (customDelay == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("computeDelayForProblemAlarmCreation() returned null!");
			}
			customDelay = p.getCreationDelay(group.getTriggerEvent());
		}

		// Remaining time is measured from the group's reference time. Example: reference 10000 ms,
		// delay 5000 ms and now 12000 ms leave 3000 ms, so a watchdog is created. Zero or less
		// creates none, leaving creation to the creation criteria alone.
		long remainingTime = (group.getRefTimeMillisecond() + customDelay) - System.currentTimeMillis();

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Problem Alarm CustomDelay [%s]ms Group RefTime [%s]ms CurrentTime [%s]ms", customDelay, group.getRefTimeMillisecond(), System.currentTimeMillis()));
		}

		if (remainingTime > 0) {

			if (LOG.isInfoEnabled()) {
				LOG.info(String.format("ProblemAlarm creation planned in [%s]ms", remainingTime));
			}

			// The delay is recomputed against the clock at this point and padded by 200 ms, so the
			// watchdog fires slightly after the deadline; with the numbers above it is about 3200
			// ms.
			remainingTime = ((group.getRefTimeMillisecond() + customDelay) - System.currentTimeMillis()) + 200;

			try {
				// The watchdog id is stored for the group through the cache service. A
				// WatchdogItemException is logged at warn level, and no id is stored.
				Integer watchdogId = scenario.createWatchdogItem(remainingTime, group, false, "ProblemCreation delay for group " + group.getName(), true);

				IM_Service_Cache.setMasterAlarmWatchdogItem(group, watchdogId);
			}
			catch (WatchdogItemException e) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(e.getMessage());
				}
			}
		}
		else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No Delay for ProblemAlarm creation, depends only on isAllCriteriaForProblemAlarmCreation()");
			}
		}

	}

	/**
	 * Rewrites the role of every alarm in the group under the alarms map lock. When the trigger is
	 * an alarm, that same object gets the trigger role and every other member the sub alarm role.
	 * Each member is queued for navigation when the problem alarm passes isPublicOrNull, a check
	 * made again for every alarm.
	 */
	protected static void updateQualifierForAlarmsInGroup(Group group) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "updateQualifierForAlarmsInGroup()", group.getName());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		Event triggerEvent = group.getTriggerEvent();

		boolean trigAl = (triggerEvent instanceof Alarm);

		synchronized (group.getAlarmsMap()) {
			for (Alarm subAlarm : group.getAlarmList()) {

				if (trigAl && subAlarm == triggerEvent) {
					PD_AlarmRecognition.setAsTriggerAlarm(subAlarm, group);
				}
				else {
					PD_AlarmRecognition.setAsSubAlarm(subAlarm, group);
				}

				if (IM_Service_InternalAlarm.isPublicOrNull(group.getProblemAlarm())) {
					PD_Service_Navigation.needNavigationUpdate(scenario, subAlarm);
				}
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "updateQualifierForAlarmsInGroup()");
		}
	}

	/**
	 * Same rewrite for events under the events map lock; here the trigger is compared by identity
	 * without a type check.
	 */
	protected static void updateQualifierForEventsInGroup(Group group) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "updateQualifierForEventsInGroup()", group.getName());
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		synchronized (group.getEventsMap()) {
			for (Event subEvent : group.getEventList()) {

				if (subEvent == group.getTriggerEvent()) {
					PD_EventRecognition.setAsTriggerEvent(subEvent, group);
				}
				else {
					PD_EventRecognition.setAsSubEvent(subEvent, group);
				}

				if (IM_Service_InternalAlarm.isPublicOrNull(group.getProblemAlarm())) {
					PD_Service_Navigation.needNavigationUpdate(scenario, subEvent);
				}
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "updateQualifierForEventsInGroup()");
		}
	}

	/**
	 * Marks ticket creation as pending on the group, collects the sub alarms that should carry the
	 * ticket, and hands them with the group to the action service.
	 */
	protected static void createTroubleTicket(final Group group) {

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "createTroubleTicket()", group.getName());
		}

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Create TroubleTicket for group [%s][%s]", group.getName(), group.hashCode()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		final List<Alarm> alarmsToAssociate = new ArrayList<>();

		group.setTroubleTicketCreationPending(true);

		final ProblemInterface pb = ((ProblemContext) group.getProblemContext()).getProblem();

		// An alarm is chosen only if it is not the problem alarm, passes isPublicNotNull, is
		// NOT_HANDLED, is not already attaching a ticket, and passes the propagation policy. Each
		// chosen alarm is flagged through attachingTroubleTicket as it is collected.
		AlarmChecker.forAlarms(group, new Predicate<Alarm>() {

			@Override
			public boolean test(Alarm alarm) {

				return alarm != group.getProblemAlarm() && IM_Service_InternalAlarm.isPublicNotNull(alarm) && alarm.getProblemState() == ProblemState.NOT_HANDLED && !IM_Service_TroubleTicket.isAttachingTroubleTicket(alarm) && PD_Service_TroubleTicket.checkTTPropagationPolicyOnSubAlarm(group, pb, alarm);
			}

		}, new Consumer<Alarm>() {

			@Override
			public void accept(Alarm alarm) {
				IM_Service_TroubleTicket.attachingTroubleTicket(alarm);
				alarmsToAssociate.add(alarm);
			}

		});

		PD_Service_Action.createTroubleTicket(scenario, group, pb, alarmsToAssociate);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "createTroubleTicket()");
		}
	}

	/**
	 * Attaches an event to an existing group as sub event when it has no sub event role there yet
	 * and falls in the group's time window. Unlike attachAlarmToGroup, no problem alarm role is
	 * tried.
	 */
	protected static void attachEventToGroup(Group group, Event event) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "attachEventToGroup()", String.format(" [%s][%s] ", event.getIdentifier(), group.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Analyzing context of Event [%s]", event.getIdentifier()));
		}

		if (!PD_EventRecognition.isSetAsSubEvent(event, group) && PD_Recognition.isMatchingTimeWindow(event, group)) {
			attachSubEventToGroup(event, group);
			if (IM_Service_InternalAlarm.isPublicNotNull(group.getProblemAlarm())) {
				PD_Service_Navigation.needNavigationUpdate(scenario, event);
			}
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachEventToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * Adds the event with the sub event role, or the candidate role while the group has no problem
	 * alarm. Topology context reports go to their own hook and skip the problem alarm navigation
	 * update; other events use the sub-event hook. The group update runs last in both cases.
	 */
	public static void attachSubEventToGroup(Event event, Group group) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "attachSubEventToGroup()", String.format(" [%s][%s] ", event.getIdentifier(), group.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		ProblemContext problemContext = (ProblemContext) group.getProblemContext();

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Attach SubEvent [%s] to group [%s][%s]", event.getIdentifier(), group.getName(), group.hashCode()));
		}
		
		group.addEvent(event);

		if (group.getProblemAlarm() != null) {
			PD_EventRecognition.setAsSubEvent(event, group);
		}
		else {
			PD_EventRecognition.setAsCandidate(event, group);
		}

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Calling whatToDoWhenSubEventIsAttachedToGroup(%s, %s) on problem class [%s]", event.getIdentifier(), group.getName(), problemContext.getProblemClass().getName()));
		}

		if (event instanceof TopologyContextReport) {
			problemContext.getProblem().whatToDoWhenTopologyReportIsAttachedToGroup((TopologyContextReport) event, group);
		}
		else {
			problemContext.getProblem().whatToDoWhenSubEventIsAttachedToGroup(event, group);
			PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);
		}

		updateGroup(scenario, group);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachSubEventToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}

	/**
	 * Adds the event to the inherited collection with the inherited role, calls the
	 * inherited-event hook, then refreshes problem alarm navigation and updates the group. No time
	 * window or existing-role check is made here.
	 */
	public static void attachInheritedEventToGroup(Event event, Group group) throws Exception {

		if (NDC_LOG.isDebugEnabled()) {
			MDC.put("group", group.toString());
		}

		if (LOG.isTraceEnabled()) {
			LogHelper.enter(LOG, "attachInheritedEventToGroup()", String.format(" [%s][%s] ", event.getIdentifier(), group.getName()));
		}

		Scenario scenario = ScenarioThreadLocal.getScenario();

		ProblemContext problemContext = (ProblemContext) group.getProblemContext();

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Attach InheritedEvent [%s] to group [%s][%s]", event.getIdentifier(), group.getName(), group.hashCode()));
		}

		group.addInheritedEvent(event);

		PD_EventRecognition.setAsInheritedEvent(event, group);

		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Calling whatToDoWhenInheritedEventIsAttachedToGroup(%s, %s) on problem class [%s]", event.getIdentifier(), group.getName(), problemContext.getProblemClass().getName()));
		}

		problemContext.getProblem().whatToDoWhenInheritedEventIsAttachedToGroup(event, group);

		PD_Service_Navigation.needProblemAlarmNavigationUpdate(scenario, group);

		updateGroup(scenario, group);

		if (LOG.isTraceEnabled()) {
			LogHelper.exit(LOG, "attachInheritedEventToGroup()");
		}

		if (NDC_LOG.isDebugEnabled()) {
			MDC.remove("group");
		}
	}
}

/*
 * Turns an instance's server actions into billable time ranges for one batch window. get seeds the
 * walk state from the stored record, sorts the actions by start time and feeds each one to
 * initBeginActions, beginRange or endRange. Those methods open and close ranges through the shared
 * fields st, saction and rlist. resize and rebuild emit the ranges gathered so far as an
 * InstanceRange under the old flavor or image, then move the working copy of the record to the new
 * one. endCase closes whatever range is still open at the window end.
 */
package com.vallelia.jaws.billing.utils;

import com.vallelia.jaws.billing.pojo.ActionRange;
import com.vallelia.jaws.billing.pojo.Instance;
import com.vallelia.jaws.billing.pojo.InstanceRange;
import com.vallelia.jaws.billing.pojo.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstanceRangeWalker {

	static Logger logger = LoggerFactory.getLogger(InstanceRangeWalker.class);

	/**
	 * Start time of the open range; -1 means no range is open, and endCase treats any value above
	 * zero as open.
	 */
	long st = -1;
	String action = null;
	String laction = null;

	String saction = null;
	String eaction = null;
	/**
	 * Start time of the previous action handled, or the batch time when the stored status is
	 * chargeable; null until one of these is set.
	 */
	Long lt = null;
	/**
	 * Ranges gathered for the next InstanceRange; resize and rebuild assign a fresh list instead
	 * of clearing it, so a list already handed to an InstanceRange is not changed afterwards.
	 */
	List<ActionRange> rlist = null;

	/**
	 * All walk state lives in fields shared by the helpers, so get calls this first to drop
	 * whatever an earlier call left behind.
	 */
	void reset() {
		st = -1;
		action = null;
		laction = null;
		saction = null;
		eaction = null;
		lt = null;
		rlist = new ArrayList<ActionRange>(3);
	}

	public List<InstanceRange> get(String instatus, Instance instance, Map<String, Object> newVal,
			Map<String, Object> dbVal, Long batchlastupdated, List<Map<String, Object>> allactions,
			Range defaultRange) {

		reset();

		List<InstanceRange> irList = new ArrayList<>(3);
		Deque<Map<String, Object>> oldTimes = new LinkedList<>();
		String oldStatus = null;

		debug("Default instanceid {} Range {} batchlastupdated {} till {}", ()->instance.getId(), ()->defaultRange.startTime, ()->batchlastupdated, ()->defaultRange.endTime);

		Map<String, Object> oldDelta = null;
		if (dbVal != null) {
			// Copied because resize and rebuild rewrite its flavor and image keys, and those edits
			// must not reach dbVal.
			oldDelta = new HashMap<>(dbVal);
			oldStatus = (String) dbVal.get(Tokens.STATUS_TOKEN);
			// A chargeable stored status opens a range at the batch time, with that status as its
			// start action.
			if (BillingUtils.isChargeableStatus(oldStatus)) {
				st = batchlastupdated;
				lt = batchlastupdated;
				saction = oldStatus.toLowerCase();
			}
		}
		// Sorting a copy leaves the caller's list in its own order; actions are then taken oldest
		// first.
		List<Map<String, Object>> list = new ArrayList<>(allactions);
		Collections.sort(list, BillingUtils.SORT_BY_STARTTIME_ASC);
		
		logSortedAction(instance, list);

		// Example with batch time 100, window end 300 and actions start@50, stop@150, start@200.
		// start@50 goes onto oldTimes. stop@150 opens a range at 100 with start as its start
		// action and closes it at 150. start@200 opens a new range through beginRange. endCase
		// then adds 200 to 300, so the result is one InstanceRange holding both ranges.
		while (!list.isEmpty()) {
			final Map<String, Object> serverAction = list.remove(0);
			// An action carrying a message changes no walk state, not even lt.
			if(isOnError(serverAction)) {
				logger.info("Server Action inError state ignored {}", serverAction);
				continue;
			}
			final Long t = (Long) serverAction.get(Tokens.STARTTIME_TOKEN);
			action = (String) serverAction.get(Tokens.ACTION_TOKEN);

			// oldTimes is a stack, so its top is the latest action before the batch time. lt falls
			// below the batch time only after such an action, and actions are sorted, so
			// initBeginActions runs at most once per walk.
			if (t < batchlastupdated) {
				oldTimes.push(serverAction);
			} else if (lt != null && lt < batchlastupdated) {
				initBeginActions(instatus, instance, newVal, batchlastupdated, oldDelta, t, irList,oldTimes);
			} else if (st == -1) {
				beginRange(instance, newVal, batchlastupdated, oldStatus, oldDelta, t, serverAction, irList);
			} else {
				endRange(instance, newVal, oldDelta, t, serverAction, irList);
			}
			lt = t;
			laction = action;
		}

		endCase(instatus, instance, newVal, batchlastupdated, defaultRange, irList, oldTimes);

		logInstanceRange(instance, irList);

		return irList;
	}	
	
	/**
	 * An open range is closed at the window end with instatus as its end action, but only if it
	 * began before that end. Otherwise, if nothing has been emitted yet, any pending ranges are
	 * emitted. With no ranges at all, the latest action before the batch time decides: unless it
	 * was stop or shelve, the whole window from the batch time counts.
	 */
	void endCase(String instatus, Instance instance, Map<String, Object> newVal, Long batchlastupdated,
			Range defaultRange, List<InstanceRange> irList, Deque<Map<String, Object>> oldTimes) {
		
		if (st > 0) {
			if (st < defaultRange.endTime) {
				debug("StartTime {} endTime {} saction {} eaction {}", ()->st,()-> defaultRange.endTime,()-> saction,()-> eaction);
				rlist.add(new ActionRange(new Range(st, defaultRange.endTime),saction,instatus.toLowerCase()));
				irList.add(new InstanceRange(newVal, instance.getId(), rlist));
			}
		} else if (irList.isEmpty()) {
			if (rlist.isEmpty()) {
				if (!oldTimes.isEmpty()) {
					// This local shadows the field action, and the debug call below logs the
					// local.
					String action = (String) oldTimes.peek().get(Tokens.ACTION_TOKEN);
					if (!"stop".equalsIgnoreCase(action) && !"shelve".equalsIgnoreCase(action)) {
						debug("Empty list saction {} eaction {} action {}",()->saction,()->eaction,()->action);
						rlist.add(new ActionRange(new Range(batchlastupdated, defaultRange.endTime),action));
						irList.add(new InstanceRange(newVal, instance.getId(), rlist));
					}
				}
			} else {
				InstanceRange ir = new InstanceRange(newVal, instance.getId(), rlist);
				debug("Empty irList ir {} ",()-> BillingUtils.toJson(ir));
				irList.add(ir);
			}
		}

		
	}

	void logSortedAction(Instance instance, List<Map<String, Object>> list) {
		// Returning early skips serialising the list to JSON when debug logging is off.
		if(!logger.isDebugEnabled()) {
			return;
		}
		debug("Details InstanceRangesByActions instanceid {} after sort {}", ()->instance.getId(), ()-> BillingUtils.toJson(list));
		for (Map<String, Object> ia : list) {
			debug(" sort {} ", ()->ia);
		}
		
	}

	void logInstanceRange(Instance instance, List<InstanceRange> irList) {
		if(!logger.isDebugEnabled()) {
			return;
		}
		for (InstanceRange ir : irList) {
			debug(" Details InstanceRangesByActions instanceid {} Range ir {} to {} isResizeOrRebuild {} ", ()->instance.getId(), ()->ir.getStartTime(), ()->ir.getEndTime(), ()->ir.isResizeOrRebuild());
			List<ActionRange> ranges = ir.getBillableRanges();
			for (ActionRange ac : ranges) {
				debug("  start {}/{} {}/{}", ()->ac.getStartAction(), ()->ac.getRange().startTime, ()->ac.getEndAction(), ()->ac.getRange().endTime);
			}
		}
	}

	/**
	 * Only rebuild, stop, shelve and resize close the open range at t; any other action is ignored
	 * while a range is open. Rebuild emits and reopens at t, while stop, shelve and resize leave
	 * nothing open.
	 */
	void endRange(Instance instance, Map<String, Object> newVal, Map<String, Object> oldDelta, Long t,
			Map<String, Object> serverAction, List<InstanceRange> irList) {
		if (action != null) {
			if ("rebuild".equalsIgnoreCase(action) || "stop".equalsIgnoreCase(action)
					|| "shelve".equalsIgnoreCase(action) || "resize".equalsIgnoreCase(action)) {
				rlist.add(new ActionRange(new Range(st, t),saction,action));
				eaction = action;
				if ("rebuild".equalsIgnoreCase(action)) {
					rebuild(instance, newVal, oldDelta, t,true,irList);
				} else {
					st = -1;
					if ("resize".equalsIgnoreCase(action)) {
						resize(instance, newVal, oldDelta,true,irList);
					}
				}
			}
		}
	}

	/**
	 * True only for a non-empty action whose message entry is present and whose toString is not
	 * reported empty by NullCheck.
	 */
	boolean isOnError(Map<String, Object> serverAction) {
		if (NullCheck.isNullOrEmpty(serverAction)) {
			return false;
		}
		Object msgObj = serverAction.get("message");
		if (msgObj == null) {
			return false;
		}
		return !NullCheck.isNullOrEmpty(msgObj.toString());
	}

	/**
	 * With no range open, start, create, reboot, unshelve and confirmResize open one at t. rebuild
	 * switches the image and opens at t without emitting. resize only switches the flavor. Any
	 * other action is ignored.
	 */
	void beginRange(Instance instance, Map<String, Object> newVal, Long batchlastupdated, String oldStatus,
			Map<String, Object> oldDelta, final Long t, final Map<String, Object> serverAction,
			List<InstanceRange> irList) {
		if ("start".equalsIgnoreCase(action) || "create".equalsIgnoreCase(action)
				|| "reboot".equalsIgnoreCase(action) || "unshelve".equalsIgnoreCase(action)
				|| "confirmResize".equalsIgnoreCase(action)) {
			st = t;
			saction = action;
		} else if ("rebuild".equalsIgnoreCase(action)) {
			rebuild(instance, newVal, oldDelta, t,false,irList);
		} else if ("resize".equalsIgnoreCase(action)) {
			resize(instance, newVal, oldDelta,false,irList);
		}
	}

	/**
	 * A range is taken as open from the batch time, started by the latest earlier action. A
	 * closing action ends it at t as in endRange; any other action leaves it open from the batch
	 * time instead of moving the start to t.
	 */
	void initBeginActions(String instatus, Instance instance, Map<String, Object> newVal, Long batchlastupdated,
			Map<String, Object> oldDelta, final Long t, List<InstanceRange> irList,Deque<Map<String, Object>> oldTimes) {
		st = batchlastupdated;
		if (oldTimes.isEmpty()) {
			saction = instatus.toLowerCase();
		} else {
			saction = (String) oldTimes.peek().get(Tokens.ACTION_TOKEN);
		}
		if ("rebuild".equalsIgnoreCase(action) || "stop".equalsIgnoreCase(action) || "shelve".equalsIgnoreCase(action)
				|| "resize".equalsIgnoreCase(action)) {
			rlist.add(new ActionRange(new Range(st, t),saction,action));
			eaction = action;
			if ("rebuild".equalsIgnoreCase(action)) {
				rebuild(instance, newVal, oldDelta, t,true,irList);
			} else {
				st = -1;
				if ("resize".equalsIgnoreCase(action)) {
					resize(instance, newVal, oldDelta,true,irList);
				}
			}
		}

	}

	/**
	 * When add is set, emits the pending ranges under the pre-resize record (oldDelta, or newVal
	 * when there is no stored record). It then points oldDelta at newVal's flavor, so later ranges
	 * use the new one.
	 */
	void resize(Instance instance, Map<String, Object> newVal, Map<String, Object> oldDelta,boolean add,List<InstanceRange> irList) {
		if(add) {
			if(oldDelta==null) {
				irList.add(new InstanceRange(newVal, instance.getId(), rlist));
			}
			else {
				irList.add(new InstanceRange(oldDelta, instance.getId(), rlist));
			}
		}
		if (oldDelta != null) {
			oldDelta.remove(Tokens.FLAVORID_TOKEN);
			oldDelta.put(Tokens.FLAVORID_TOKEN, newVal.get(Tokens.FLAVORID_TOKEN));
		}
		rlist = new ArrayList<ActionRange>(3);
	}

	/**
	 * Same as resize but for the image, and it also reopens a range at t with rebuild as the start
	 * action.
	 */
	void rebuild(Instance instance, Map<String, Object> newVal, Map<String, Object> oldDelta, final Long t,boolean add,List<InstanceRange> irList) {
		if(add) {
			if(oldDelta==null) {
				irList.add(new InstanceRange(newVal, instance.getId(), rlist));
			}
			else {
				irList.add(new InstanceRange(oldDelta, instance.getId(), rlist));
			}
		}
		if (oldDelta != null) {
			oldDelta.remove(Tokens.IMAGEID_TOKEN);
			oldDelta.put(Tokens.IMAGEID_TOKEN, newVal.get(Tokens.IMAGEID_TOKEN));
		}
		rlist = new ArrayList<ActionRange>(3);
		st = t;
		saction = action;
	}
	
    void debug(String message, Supplier<?>... paramSuppliers) {
    	BillingUtils.debug(logger,message,paramSuppliers);
    }
}

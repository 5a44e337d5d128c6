/*
 * Holds one instance's billable time as a list of action ranges, each a Range with the actions
 * that opened and closed it. The list comes from a stored document's "actions" entries or from a
 * given list, and it grows through add; merge sorts it and joins touching ranges in place.
 * Durations, start, end and the overall range are all read from the current list.
 */
package com.vallelia.jaws.billing.pojo;

import com.vallelia.jaws.billing.utils.BillingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.bson.Document;

public final class InstanceRange implements HasRange {

	/**
	 * Sorts by start time, so merge only ever has to compare a range with the last merged one.
	 */
	static final Comparator<ActionRange> SORT_BY_ASC = (o1,
			o2) -> BillingUtils.compareLong(o1.range.startTime, o2.range.startTime);

	final Map<String, Object> info;
	final String instanceId;
	final List<ActionRange> billableRanges = new ArrayList<>();

	Document dbVal;

	@SuppressWarnings("unchecked")
	public InstanceRange(Document dbVal) {
		info = BillingUtils.toMap(dbVal);
		instanceId = dbVal.getString("id");
		// Each entry of the "actions" list becomes one ActionRange in stored order. An entry seeded
		// by resetBillableHours has no list yet, and so no ranges.
		List<Map<String, Object>> inbillableRanges = ((List<Map<String, Object>>) dbVal.get("actions"));
		if(inbillableRanges != null)
			for(Map<String, Object> m : inbillableRanges)
				this.billableRanges.add(new ActionRange(m));
	}

	/**
	 * A null info stays null, and getInfo then returns an empty map.
	 */
	public InstanceRange(final Map<String, Object> info, final String instanceId, final List<ActionRange> billableRanges) {
		super();
		if(info != null)
			this.info = new HashMap<>(info); 
		else
			this.info = null;
		this.instanceId = instanceId;
		this.billableRanges.addAll(billableRanges);
	}

	@Override
	public Map<String, Object> getInfo() {
		return info == null ? Collections.emptyMap() : Collections.unmodifiableMap(info);
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Returns the live list, which merge later rewrites in place.
	 */
	public List<ActionRange> getBillableRanges() {
		return billableRanges;
	}

	/**
	 * Reads only the first range, which is the earliest one once merge has run.
	 */
	public boolean isResizeOrRebuild() {
		if(NullCheck.isNullOrEmpty(billableRanges))
			return false;
		final ActionRange actionRange = billableRanges.get(0);
		return ("confirmResize".equals(actionRange.startAction) || "rebuild".equals(actionRange.startAction));
	}

	@Override
	public long getDuration(Range range) {
		long d = 0;
		for(ActionRange ar:billableRanges) {
			d += ar.range.getDuration(range);
		}
		return d;
	}

	public long getDuration() {
		if(NullCheck.isNullOrEmpty(billableRanges))
			return 0;
		long d = 0;
		for(ActionRange ar:billableRanges) {
			d += ar.range.getDuration();
		}
		return d;
	}

	/**
	 * Stays Long.MAX_VALUE on an empty list; getEndTime likewise gives Long.MIN_VALUE.
	 */
	public long getStartTime() {
		long st = Long.MAX_VALUE;
		for(ActionRange ar:billableRanges) {
			st = Math.min(st, ar.range.startTime);
		}
		return st;
	}

	public long getEndTime() {
		long et = Long.MIN_VALUE;
		for(ActionRange ar:billableRanges) {
			et = Math.max(et, ar.range.endTime);
		}
		return et;
	}

	@Override
	public Range getRange() {
		// Returns null when empty, since those two extremes would make Range's constructor throw.
		if(NullCheck.isNullOrEmpty(billableRanges))
			return null;
		return new Range(getStartTime(), getEndTime());
	}

	public List<Map<String, Object>> toJsonRange() {
		final List<Map<String, Object>> billableRangesmap = new ArrayList<>(billableRanges.size()); 
		for(ActionRange ar : billableRanges)
			billableRangesmap.add(ar.toMap());
		return billableRangesmap;
	}

	@Override
	public String toString() {
		return "InstanceRange [info=" + info + ", instanceId=" + instanceId + ", billableRanges=" + billableRanges
				+ "]";
	}

	public void add(ActionRange actionRange) {
		billableRanges.add(actionRange);
	}

	/**
	 * Example: [20,30], [0,10], [11,19] sorts to [0,10], [11,19], [20,30]; a gap of 1 joins the
	 * first two into [0,19], then 19 to 20 gives [0,30], keeping the first start action and the
	 * last end action. A gap of 5, as in [0,10] then [15,20], keeps both.
	 */
	public void merge() {
		if(NullCheck.isNullOrEmpty(billableRanges))
			return ;
		Collections.sort(billableRanges, SORT_BY_ASC);
		List<ActionRange> mbillableRanges = new ArrayList<>(billableRanges.size());
		mbillableRanges.add(billableRanges.remove(0));
		while(!billableRanges.isEmpty()) {
			final ActionRange ar1 = mbillableRanges.get(mbillableRanges.size()-1);
			final ActionRange ar2 = billableRanges.remove(0);
			if(Math.abs(ar1.range.endTime - ar2.range.startTime) <= 1) {
				mbillableRanges.remove(mbillableRanges.size()-1);
				mbillableRanges.add(new ActionRange(new Range(ar1.range.startTime, ar2.range.endTime), ar1.startAction, ar2.endAction));
			} else
				mbillableRanges.add(ar2);
		}
		// The removes above emptied the original list, so it is refilled rather than replaced.
		billableRanges.addAll(mbillableRanges);
	}

}

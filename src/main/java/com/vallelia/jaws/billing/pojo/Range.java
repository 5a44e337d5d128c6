/*
 * Closed time interval whose start may not exceed its end, with its overlap length against another
 * range.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.HashMap;
import java.util.Map;

public final class Range {
	public final long startTime;
	public final long endTime;

	public Range(long startTime, long endTime) {
		super();
		if(startTime > endTime)
			throw new IllegalArgumentException("startTime " + startTime + " bigger than endTime " + endTime);
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Example for [10,20]: r [15,30] gives 20-15=5, r [0,12] gives 12-10=2, r [12,18] gives 6, and
	 * a disjoint r [25,30] gives 0.
	 */
	public long getDuration(Range r) {
		if(r.isWithin(this))
			return r.getDuration();
		if(isWithin(r))
			return getDuration();
		if(has(r.startTime) && !has(r.endTime) ) {
			return endTime - r.startTime;
		} else if(!has(r.startTime) && has(r.endTime) ) {
			return r.endTime - startTime;
		}
		return 0;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Both ends count as inside.
	 */
	public boolean has(long time) {
		return (time >= startTime && time <= endTime);
	}

	public boolean isWithin(long st, long et) {
		return st <= startTime && et >= endTime;
	}

	public boolean isWithin(Range or) {
		return ((or.startTime <= startTime) && (or.endTime >= endTime));
	}

	/**
	 * Built on the first toMap and reused, so each call returns the same mutable map.
	 */
	Map<String, Object> json = null;

	public Map<String, Object> toMap() {
		if(json == null) {
			json = new HashMap<>(2);
			json.put("startTime", startTime);
			json.put("endTime", endTime);
		}
		return json; 
	}

	@Override
	public String toString() {
		return "Range [startTime=" + startTime + ", endTime=" + endTime + "]";
	}
}

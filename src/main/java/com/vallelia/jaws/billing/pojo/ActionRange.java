/*
 * Immutable pairing of a time Range with the action that opens it and the one that closes it,
 * convertible to and from a flat map keyed startTime, endTime, startAction and endAction. The
 * single-action constructor uses one action for both ends.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.HashMap;
import java.util.Map;

public final class ActionRange implements HasRange {
	final Range range;
	final String startAction;
	final String endAction;
	public ActionRange(Range range, String action) {
		this.range = range;
		this.startAction = action;
		this.endAction = action;
	}
	public ActionRange(Range range, String startAction, String endAction) {
		this.range = range;
		this.startAction = startAction;
		this.endAction = endAction;
	}

	/**
	 * Reads the map shape written by toMap; startTime and endTime are cast to Long, so an Integer
	 * value there throws ClassCastException.
	 */
	public ActionRange(Map<String, Object> actionMap) {
		this.range = new Range((Long)actionMap.get("startTime"), (Long)actionMap.get("endTime"));
		this.startAction = (String)actionMap.get("startAction");
		this.endAction = (String)actionMap.get("endAction");
	}
	
	@Override
	public Map<String, Object> getInfo() {
		return toMap();
	}
	
	public Map<String, Object> toMap(){
		// A new map is built on each call, so callers may change it without affecting this object.
		Map<String, Object> m = new HashMap<>(4);
		m.put("startTime", range.startTime);
		m.put("endTime", range.endTime);

		m.put("startAction", startAction);
		m.put("endAction", endAction);
		return m;
	}
	
	@Override
	public long getDuration(Range r) {
		return range.getDuration(r);
	}
	@Override
	public Range getRange() {
		return range;
	}
	public String getStartAction() {
		return this.startAction;
	}
	public String getEndAction() {
		return this.endAction;
	}
	
	@Override
	public String toString() {
		return "ActionRange [startAction=" + this.startAction+"/"+this.range.startTime + ", endAction="
				+ this.endAction+"/"+this.range.endTime + "]";
	}
	
}

/*
 * Pairs a volume's info map, not copied, with its time range; durations are overlaps computed by
 * Range.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.Map;

public final class VolumeRange implements HasRange {

	final Range range;
	final Map<String, Object> info;

	public VolumeRange(Range range, Map<String, Object> volume) {
		this.range = range;
		this.info = volume;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public Map<String, Object> getInfo() {
		return info;
	}

	@Override
	public long getDuration(Range r) {
		return range.getDuration(r);
	}
	
}

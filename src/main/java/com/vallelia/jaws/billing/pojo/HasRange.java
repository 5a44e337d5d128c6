/*
 * Anything with a time Range, a duration measured against another Range, and an info map.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.Map;

public interface HasRange {
	long getDuration(Range r);
	Range getRange();
	Map<String, Object> getInfo();
}

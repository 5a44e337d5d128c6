/*
 * Maps an info map to a new one, given an OSClient.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.Map;

@FunctionalInterface
public interface Transformer {
	public Map<String, Object> transform(Map<String, Object> info, OSClient osClient);
}

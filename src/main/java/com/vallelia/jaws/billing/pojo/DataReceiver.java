/*
 * Callback that receives one action map, its id and the OSClient it was read through.
 */
package com.vallelia.jaws.billing.pojo;

import com.vallelia.jaws.billing.utils.HttpResponseException;

import java.util.Map;

@FunctionalInterface
public interface DataReceiver {
	void receive(String actionId, Map<String, Object> actionobj, OSClient client) throws HttpResponseException;
}

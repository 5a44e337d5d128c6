/*
 * Wraps one server map, read through fixed lowercase keys, and collects that server's actions.
 * Each action arriving through receive is converted with the compute time zone of the OSClient it
 * came from before it is stored. getActionsBetween then picks stored actions by their starttime.
 */
package com.vallelia.jaws.billing.pojo;

import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.HttpResponseException;

import java.util.List;
import java.util.Map;

import org.brivefen.datastructure.ArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Instance implements DataReceiver {
	static final Logger logger = LoggerFactory.getLogger(Instance.class);
	final Map<String, Object> server;
	/**
	 * Uses the org.brivefen ArrayList, not java.util.
	 */
	final List<Map<String, Object>> actions = new ArrayList<>(2);
	
	public Instance(Map<String, Object> server) {
		this.server = server;
	}
	
	public Map<String, Object> getServer(){
		return server;
	}
	
	public String getId() {
		return (String)server.get("id");
	}
	
	public String getName() {
		return (String)server.get("name");
	}
	
	public String getTenantId() {
		return (String)server.get("tenantid");
	}
	
	public String getStatus() {
		return (String)server.get("status");
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getOsExtendedVolumesAttached(){
		return (List<String>)server.get("osextendedvolumesattached");
	}
	
	public String getImageId() {
		return (String)server.get("imageid");
	}
	
	public String getFlavorId() {
		return (String)server.get("flavorid");
	}
	
	public List<Map<String, Object>> getActions(){
		return actions;
	}
	
	/**
	 * Both bounds are inclusive, e.g. bounds 100 and 200 keep actions starting at 100 or 200;
	 * actions without a starttime are skipped. Returns a new list.
	 */
	public List<Map<String, Object>> getActionsBetween(long starttime, long endtime){
		List<Map<String, Object>> acs = new java.util.ArrayList<>();
		for(Map<String, Object> ia : this.actions) {
			Long d = (Long)ia.get("starttime");
			if(d != null && d >= starttime && d <= endtime)
				acs.add(ia);
		}
		return acs;
	}

	@Override
	public void receive(String instanceActionId, Map<String, Object> action, OSClient os) throws HttpResponseException {
		// Converts the action with the client's compute time zone before it is stored, so stored
		// starttime values are the converted ones.
		action = BillingUtils.transformInstanceAction(action, os.getTimeZone("compute"));
		this.actions.add(action);
		logger.debug("ServerActions list instanceId {} after transformed serveractions {}", getId(), BillingUtils.prettyJson(action));
	}
}

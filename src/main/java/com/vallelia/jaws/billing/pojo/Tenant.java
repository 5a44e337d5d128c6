/*
 * Wraps a project map and records the instance and volume ids that belong to it. The constructor
 * puts the two live id sets into the caller's map, so toMap shows ids added later.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public final class Tenant {
	public static final String ACTIVE_FLAG = "ACTIVE";
	public static final String DELETED_FLAG = "DELETED";
	
	private Map<String, Object> project;
	private final String cloud;
	/**
	 * HashSets, so a repeated id is kept once.
	 */
	private final Collection<String> instances = new HashSet<>();
	private final Collection<String> volumes = new HashSet<>();

	public Tenant(Map<String, Object> project, String cloud) {
		this.project = project;
		this.cloud = cloud;
		this.project.put("instances", instances);
		this.project.put("volumes", volumes);
	}
	
	public Map<String, Object> toMap() {
		return this.project;
	}

	public void addInstanceId(String id) {
		this.instances.add(id);
	}
	
	public void addVolumeId(String id) {
		this.volumes.add(id);
	}

	public String getCloud() {
		return cloud;
	}

	/**
	 * Id, name and domain id are read from the project map on each call.
	 */
	public String getId() {
		return (String) project.get("id");
	}

	public String getName() {
		return (String) project.get("name");
	}
	
	public String getDomainId() {
		return (String) project.get("domainid");
	}
	
	/**
	 * Read-only views that still reflect later additions.
	 */
	public Collection<String> getInstances() {
		return Collections.unmodifiableCollection(this.instances);  
	}
	
	public Collection<String> getVolumes() {
		return Collections.unmodifiableCollection(this.volumes);  
	}
}

/*
 * Holds a tenant id and a cloud name, both fixed at construction.
 */
package com.vallelia.jaws.billing.pojo;

public class TenantFilter {
	final String id;
	final String cloud;
	
	public TenantFilter(String id, String cloud) {
		this.id = id;
		this.cloud = cloud;
	}

	public String getId() {
		return id;
	}

	public String getCloud() {
		return cloud;
	}
}

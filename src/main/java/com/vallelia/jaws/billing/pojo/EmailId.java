package com.vallelia.jaws.billing.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recipient record holding a user name, email and raw user map, plus a list of tenant ids appended
 * through add; getBillerProjects returns that live list.
 */
public final class EmailId {
	final String userName;
	final String email;
	final List<String> billerProjects = new ArrayList<>(2);
	final Map<String, Object> userMap;
	public EmailId(String userName, String email, Map<String, Object> userMap) {
		this.userName = userName;
		this.email = email;
		this.userMap = userMap;
	}
	public String getUserName() {
		return userName;
	}
	public String getEmail() {
		return email;
	}
	public List<String> getBillerProjects() {
		return billerProjects;
	}
	
	public Map<String, Object> getUserMap() {
		return userMap;
	}
	public void add(String tenantId) {
		billerProjects.add(tenantId);
	}
	
}

/*
 * Collects one tenant's bill items for a period and keeps their running total, optionally adding
 * tax.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenantBill {
	final List<Map<String, Object>> billsMaps = new ArrayList<>(2);
	final String tenantId, tenantName, cloud;
	final long start, end;

	double tax = 0.0;
	double total = 0.0;

	public TenantBill(String tenantId, String tenantName, String cloud, long start, long end) {
		super();
		this.tenantId = tenantId;
		this.tenantName = tenantName;
		this.cloud = cloud;
		this.start = start;
		this.end = end;
	}

	/**
	 * Items without an amount are dropped, so they never reach billitems.
	 */
	public void add(Map<String, Object> bi) {
		Double amount = (Double)bi.get("amount");
		if(amount != null) {
			this.billsMaps.add(bi);
			total += amount;
		}
	}

	public String getTenantId() {
		return tenantId;
	}

	public double getTotal() {
		return total;
	}

	public Map<String, Object> toJson() {
		Map<String, Object> map = new HashMap<>(7);
		map.put("id", tenantId);
		map.put("name", tenantName);
		map.put("cloud", cloud);
		map.put("amount", total);
		// tax appears only once it is positive.
		if(tax > 0.0) 
			map.put("tax", tax);
		map.put("start", start);
		map.put("end", end);
		map.put("billitems", billsMaps);
		return map;
	}

	/**
	 * taxRate is a percent: a total of 200 at rate 5 gives tax 10 and a total of 210. A zero total
	 * gets no tax.
	 */
	public void applyTax(double taxRate) {
		if(total > 0.0) {
			tax = total * (taxRate/100d); total += tax;
		}

	}
}

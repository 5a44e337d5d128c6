/*
 * Describes one price: its type, optional subtype, filter, classifier and a copy of its bill
 * templates. Equality and hashing use only type and subtype, so definitions that differ only in
 * filter or classifier collide as map keys and set members.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.HashMap;
import java.util.Map;

import org.brivefen.utils.Threadlocal;

public final class PriceDefinition {
	/**
	 * The holder's factory copies the map it is given into a new HashMap; getBillTemplates passes
	 * billTemplates to it.
	 */
	final Threadlocal<Map<String, Object>> billTemplatesHolder = new Threadlocal<>((params)-> new HashMap<>(params), -1L); 

	final String priceType, subType, filter, classifier;
	final Map<String, Object> billTemplates;

	public PriceDefinition(String priceType, String filter, String classifier, Map<String, Object> billDef) {
		this(priceType, null, filter, classifier, billDef);
	}

	public PriceDefinition(String priceType, String subType, String filter, String classifier, Map<String, Object> inbillDef) {
		this.priceType = priceType;
		this.subType = subType;
		this.filter = filter;
		this.classifier = classifier;
		// The definition map is copied, so later changes by the caller are not seen; a null map
		// makes the HashMap constructor throw.
		this.billTemplates = new HashMap<>(inbillDef);
	}

	public String getPriceType() {
		return priceType;
	}

	public String getSubType() {
		return subType;
	}

	public String getFilter() {
		return filter;
	}

	public String getClassifier() {
		return classifier;
	}

	public Map<String, Object> getBillTemplates() {
		return billTemplatesHolder.get(billTemplates);
	}

	/**
	 * A null subtype or filter shows up as the text null.
	 */
	public String getDisplayName() {
		return classifier+" "+priceType+" "+subType+" "+filter;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((priceType == null) ? 0 : priceType.hashCode());
		result = prime * result + ((subType == null) ? 0 : subType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PriceDefinition other = (PriceDefinition) obj;
		if (priceType == null) {
			if (other.priceType != null)
				return false;
		} else if (!priceType.equals(other.priceType))
			return false;
		if (subType == null) {
			if (other.subType != null)
				return false;
		} else if (!subType.equals(other.subType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PriceDefinition [priceType=" + priceType + ", subType=" + subType + ", filter=" + filter
				+ ", classifier=" + classifier + ", billTemplates=" + billTemplates + "]";
	}
}

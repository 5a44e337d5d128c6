/*
 * Ties a price and its definition to the time range it applies to, and builds an info map
 * describing it once, at construction.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.HashMap;
import java.util.Map;

public final class PriceRange implements HasRange {

	final Range range;

	final float price;
	final PriceDefinition priceDefinition;

	final  Map<String, Object> info = new HashMap<>(3);

	public PriceRange(PriceDefinition priceDefinition, float price, Range range) {
		this.range = range;
		this.price = price;
		this.priceDefinition = priceDefinition;

		info.put("price", price);
		info.put("pricetype", priceDefinition.priceType);
		info.put("classifier", priceDefinition.classifier);
		// pricesubtype is only present when the definition has a subtype.
		if(priceDefinition.subType != null)
			info.put("pricesubtype", priceDefinition.subType);
	}

	@Override
	public Range getRange() {
		return this.range;
	}

	public float getPrice() {
		return price;
	}

	public String getType() {
		return priceDefinition.priceType;
	}

	public String getSubType() {
		return priceDefinition.subType;
	}

	public PriceDefinition getPriceDefinition() {
		return priceDefinition;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	@Override
	public  Map<String, Object> getInfo() {
		return info;
	}

	/**
	 * The overlap of this price's range with r.
	 */
	@Override
	public long getDuration(Range r) {
		return range.getDuration(r);
	}

	@Override
	public String toString() {
		return "PriceRange [range=" + range + ", price=" + price + ", type=" + priceDefinition.priceType
				+ ", subType=" + priceDefinition.subType + "]";
	}
}

/*
 * Reads a command's arguments: args[1] names the operation and args[2] the price type.
 */
package com.vallelia.jaws.billing.pojo;

import java.util.Arrays;

public final class PricingFilter {

	final String[] args;

	public enum PricingOperation {
		GET, ADD, SET, DEL
	}

	public PricingFilter(String[] args) {
		this.args = args;
	}

	/**
	 * Matches ignoring case; an unknown word gives GET.
	 */
	public PricingOperation getPricingOperation() {
		for(PricingOperation pt : PricingOperation.values() )
			if(args[1].equalsIgnoreCase(pt.name()))
				return pt;
		return PricingOperation.GET;
	}

	public boolean isAllPrice() {
		return args.length == 2;
	}

	public String getPriceType() {
		return args[2];
	}

	/**
	 * A begin equal to the length gives an empty array; beyond it, null.
	 */
	public String[] getArgs(int begin) {
		if(args.length >= begin)
			return Arrays.copyOfRange(args, begin, args.length);
		return null;
	}

}

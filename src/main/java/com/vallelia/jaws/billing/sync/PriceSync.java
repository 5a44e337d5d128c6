/*
 * Runs one maintenance operation on the "pricing" collection, chosen by the pricing filter from
 * BillingUtils. ADD inserts a validated price for a type that has a PriceDefinition. SET changes
 * the price of an existing id. DEL removes listed ids or everything. GET lists all prices or those
 * of one type. After ADD, SET, GET and a DEL by ids, the price list is printed to standard output
 * through print. Bad input ends either in an IllegalArgumentException or in a printed message and
 * an early return.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.PriceDefinition;
import com.vallelia.jaws.billing.pojo.PricingFilter;
import com.vallelia.jaws.billing.utils.BillingUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PriceSync implements Synchronizer {

	final static Logger logger = LoggerFactory.getLogger(PriceSync.class);

	@Override
	public void sync(Configuration configuration) {
		MongoDatabase mongoDb = configuration.getMongoDb();
		final MongoCollection<Document> pricingCollection = mongoDb.getCollection("pricing");
		Map<String, Map<String, Object>> available;
		Map<String, Object> priceMap;
		String id;
		PriceDefinition priceDef = null;
		// Read once, before any change. The same value is passed to every fetchAll below,
		// including the calls made after an insert or delete.
		long count = pricingCollection.countDocuments();
		PricingFilter pricingFilter = BillingUtils.getPricingFilter();
		PricingFilter.PricingOperation pricingOperation = pricingFilter.getPricingOperation();
		String price = null;
		List<Map<String, Object>> filterBy;

		switch (pricingOperation) {

		case ADD:
			if (pricingFilter.isAllPrice()) {
				throw new IllegalArgumentException("Invalid argument.");
			}
			String priceType = pricingFilter.getPriceType();
			if (priceType == null) {
				throw new IllegalArgumentException("Invalid priceType in the argument.");
			}
			// A null result prints a message and returns without throwing.
			String[] args = pricingFilter.getArgs(3);
			if (args == null) {
				System.out.println("Invalid Arguments!");
				return;
			}
			logger.debug("Price filter args {}", Arrays.toString(args));
			// Float.parseFloat only validates; the price is stored as the original string.
			// Example: ["12.5"] gives price "12.5" with getPriceDef(type). ["large","3"] fails on
			// args[0], so "large" is the subtype and "3" is the price.
			try {
				Float.parseFloat(args[0]);
				price = args[0];
				priceDef = configuration.getPriceDef(priceType);
			} catch (NumberFormatException e) {
				try {
					Float.parseFloat(args[1]);
					price = args[1];
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException invalidPrice) {
					// The price is the last argument, also when there is no subtype before it.
					System.out.println("Invalid price :: " + args[args.length - 1]);
					logger.error("Invalid price :: " + args[args.length - 1], invalidPrice);
					throw new IllegalArgumentException("Invalid parameter price " + args[args.length - 1] + "  passed!");
				}
				priceDef = configuration.getPriceDef(priceType, args[0]);
				if (priceDef == null) {
					System.out.println("Invalid price :: " + args[1]);
					logger.error("Invalid price :: " + args[1], e);
					throw new IllegalArgumentException("Invalid parameter price " + args[1] + "  passed!");
				}
			}
			// Reached on the no-subtype path when getPriceDef(priceType) returned null.
			if (priceDef == null) {
				System.out.println("Invalid price :: " + priceType);
				throw new IllegalArgumentException("Invalid parameter pricetype " + priceType + "  passed!");
			}
			// Each added price gets a new random UUID as its _id and the current epoch as its
			// timestamp.
			id = UUID.randomUUID().toString();
			priceMap = new HashMap<>();
			priceMap.put("pricetype", priceType);
			logger.debug("PriceRange add priceType {} args {}", priceType, args);

			priceMap.put("timestamp", BillingUtils.getCurrentEpoch());
			priceMap.put("price", price);
			// The subtype stored comes from the definition, not from the raw argument.
			if (priceDef.getSubType() != null) {
				priceMap.put("pricesubtype", priceDef.getSubType());
			}
			priceMap.put("_id", id);

			pricingCollection.insertOne(new Document(priceMap));

			// Re-reads the collection and prints every price, not only the one just added.
			available = BillingUtils.fetchAll(pricingCollection.find().iterator(), count);
			filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, null);
			for (Map<String, Object> pricing : filterBy) {
				priceType = (String) pricing.get("pricetype");
				print(priceType, pricing);
			}
			break;
		case SET:
			if (pricingFilter.isAllPrice()) {
				throw new IllegalArgumentException("Invalid argument.");
			}
			String[] sargs = pricingFilter.getArgs(2);
			if (sargs == null) {
				System.out.println("Invalid Arguments!");
				return;
			}
			available = BillingUtils.fetchAll(pricingCollection.find().iterator(), count);
			// sargs[0] is the id and sargs[1] the new price. The id must be present in the prices
			// just fetched.
			id = sargs[0];
			priceMap = available.get(id);
			if (NullCheck.isNullOrEmpty(priceMap)) {
				throw new IllegalArgumentException("Invalid price id " + id + " in the argument.");
			}
			try {
				Float.parseFloat(sargs[1]);
			} catch (NumberFormatException e) {
				logger.error("Invalid price :: " + sargs[1], e);
				throw new IllegalArgumentException("Invalid parameter price " + sargs[1] + "  passed!");
			}
			priceMap.put("price", sargs[1]);
			priceMap.remove("_id");
			logger.debug("PriceRange set id {} args {} priceMap {}", id, sargs, priceMap);

			// The replacement is matched by the id from the filter, after _id was removed from the
			// map.
			pricingCollection.replaceOne(new Document("_id", id), new Document(priceMap),
					BillingUtils.REPLACE_OR_INSERT);

			available = BillingUtils.fetchAll(pricingCollection.find().iterator(), count);
			filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, null);
			for (Map<String, Object> pricing : filterBy) {
				priceType = (String) pricing.get("pricetype");
				print(priceType, pricing);
			}
			break;
		case DEL:
			String[] dargs = pricingFilter.getArgs(2);
			if (dargs == null) {
				System.out.println("Invalid Arguments!");
				return;
			}
			available = BillingUtils.fetchAll(pricingCollection.find().iterator(), count);
			// The last argument is either "all" or a comma list of ids. Example: "a,b" with b not
			// stored deletes a, skips b and prints the rest.
			String idList = dargs[dargs.length - 1];
			if ("all".equalsIgnoreCase(idList)) {
				filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, null);
				for (Map<String, Object> pricing : filterBy) {
					// The whole stored document is used as the filter, so it matches only when
					// every field is equal.
					pricingCollection.deleteOne(new Document(pricing));
					logger.debug("Deleted Price {} ", pricing);
				}
				// Dropping after the per-document deletes also removes the collection itself.
				// Nothing is printed on this path.
				pricingCollection.drop();
			} else {
				String[] ids = idList.split(",");
				for (int i = 0; i < ids.length; i++) {
					String priceId = ids[i];
					if (!available.containsKey(priceId))
						continue;
					pricingCollection.deleteOne(new Document(available.get(priceId)));
					logger.debug("Deleted Price {} ", available.get(priceId));
					available.remove(priceId);
				}
				filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, null);
				for (Map<String, Object> pricing : filterBy) {
					priceType = (String) pricing.get("pricetype");
					print(priceType, pricing);
				}
			}
			break;
		case GET:
			available = BillingUtils.fetchAll(pricingCollection.find().iterator(), count);
			if (pricingFilter.isAllPrice()) {
				filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, null);
				for (Map<String, Object> pricing : filterBy) {
					priceType = (String) pricing.get("pricetype");
					print(priceType, pricing);
				}
			} else {
				priceType = pricingFilter.getPriceType();
				if (priceType == null) {
					throw new IllegalArgumentException("Invalid priceType in the argument.");
				}
				filterBy = BillingUtils.filterByPriceWithoutSubtypes(available, priceType);
				for (Map<String, Object> pricing : filterBy) {
					print(priceType, pricing);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Prints id, formatted timestamp, type, optional subtype and price on one line. The timestamp
	 * is cast to Long before formatting.
	 */
	void print(String priceType, Map<String, Object> m) {
		String priceSubtype = (String) m.get("pricesubtype");
		if (priceSubtype == null) {
			System.out.println(m.get("_id") + " "
					+ BillingUtils.format(new Date((Long) m.get("timestamp"))) + " " + priceType
					+ "  Price " + m.get("price"));
		} else {
			System.out.println(m.get("_id") + " "
					+ BillingUtils.format(new Date((Long) m.get("timestamp"))) + " " + priceType + " "
					+ priceSubtype + " Price " + m.get("price"));
		}
	}
}

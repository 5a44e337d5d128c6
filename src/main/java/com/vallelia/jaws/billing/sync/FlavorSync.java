/*
 * Loads flavor records for a cloud into the "flavors" collection through a paginated API query.
 * Each record is passed through `transform` before the writer stores it. `preSync` must run first,
 * because it sets the shared database and default range that `sync` and `transform` read. The
 * fetch happens inside the configuration's write transaction, which is aborted on failure and
 * closed in every case.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.pojo.TenantFilter;
import com.vallelia.jaws.billing.pojo.Transformer;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.Supplier;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlavorSync extends AbstractSynchronizer implements Transformer {
	static final Logger logger = LoggerFactory.getLogger(FlavorSync.class);
	final String transformJPath = BillingUtils.FLAVORS_TRANS_JPATH1 + BillingUtils.FLAVORS_TRANS_JPATH2;
	final String url = BillingUtils.COMPUTE_API_EXT + "flavors/detail?is_public=None";
	MongoDatabase mongoDb = null;
	Range defaultRange = null;
	
	@Override
	public Map<String, Object> transform(Map<String, Object> flavor, OSClient client) {
		Number ram = (Number) flavor.get("ram");
		if(ram != null) {
			double value = ram.intValue()/ 1024d;
			flavor.put("ramgb", value);
		}
		flavor.put("batchupdated", defaultRange.endTime);
		flavor.put("cloud", client.getCloud());
		debug("Flavor {}", () -> flavor);
		return flavor;
	}

	@Override
	void sync(Configuration configuration, OSClient os) throws HttpResponseException {
		List<TenantFilter> tenantsFilter = BillingUtils.getTenantFilters();
		String[] usersFilter = BillingUtils.getUsers();
		MongoCollection<Document> collection = mongoDb.getCollection("flavors");
		// Fetches when neither a tenant filter nor a user filter is set, or when the collection is
		// still empty. A filtered run therefore reloads flavors only if none exist yet.
		if((NullCheck.isNullOrEmpty(tenantsFilter) && NullCheck.isNullOrEmpty(usersFilter)) || collection.countDocuments() == 0l) {
			logger.info("Fetching Flavors on {}" , os.getCloud());
			SyncTransaction trans = configuration.getWriteTransaction();
			try(DbWriter writer = new DbWriter("Flavors", collection, logger, configuration.getDbName(), this)) {
				// Binds the writer to the transaction's session, so its writes belong to the
				// transaction that is aborted below on error.
				writer.setSession(trans.getClientSession());
				os.paginatedQuery(url, transformJPath, writer);
				logger.info("Fetched {} Flavors on {}", writer.getCnt(), os.getCloud());
			}catch (HttpResponseException e) {
				// By the time a catch block runs, try-with-resources has already closed the
				// writer. The cloud is then marked as failed, the transaction is aborted, and the
				// same exception is rethrown.
				cloudInError.add(os.getCloud());
				trans.abort();
				throw e;
			}catch (RuntimeException e) {
				cloudInError.add(os.getCloud());
				trans.abort();
				throw e;
			}finally {
				trans.close();
			}
		}
	}

	@Override
	void postSync(Configuration configuration) {
	}

	@Override
	void preSync(Configuration configuration) {
		// Each field is set only while still null, so later calls keep the values from the first
		// configuration.
		if(mongoDb == null) {
			mongoDb = configuration.getMongoDb();
		}
		if(defaultRange == null) {
			defaultRange = configuration.getDefaultRange();
		}
		// Creates a non-unique ascending index on `cloud` on every call.
		mongoDb.getCollection("flavors").createIndex(new Document("cloud", 1), new IndexOptions().unique(false));
	}
	
	static void debug(String message, Supplier<?>...paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}
}

/*
 * Sums the object storage bytes of every tenant of one cloud and upserts one usage document per
 * tenant into objectstorage. preSync must run before sync, because it fills mongoDb and
 * defaultRange, which sync dereferences, and it ensures the non-unique cloud index. sync walks the
 * cloud's tenants with a cursor and fetches each tenant's container listing over HTTP. It queues
 * one upsert per tenant in a DbWriter tied to the configuration's write transaction. On an HTTP or
 * runtime failure it marks the cloud in error, aborts the transaction and rethrows, and it closes
 * the transaction in every case.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.Supplier;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.util.Collection;
import java.util.Map;

import org.brivefen.ason.Ason;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each stored tenant's object storage (Swift) usage in the "objectstorage" collection,
 * one document per tenant: the bytes of all its containers, the same in GB, when usage was first
 * seen ("created", kept on later runs) and the batch time.
 */
public final class ObjStrUsage extends AbstractSynchronizer {
	static final Logger logger = LoggerFactory.getLogger(ObjStrUsage.class);
	/**
	 * Bytes per GB in binary units, so 1073741824 bytes gives 1.0 GB and 536870912 gives 0.5.
	 */
	static final double ONE_GB = 1024d * 1024d * 1024d;
	/**
	 * Filled once by preSync and kept for later runs; sync throws a NullPointerException if
	 * preSync has not run first.
	 */
	MongoDatabase mongoDb = null;
	Range defaultRange = null;

	@SuppressWarnings("unchecked")
	@Override
	void sync(Configuration configuration, OSClient os) throws HttpResponseException {
		final MongoCollection<Document> tenants = mongoDb.getCollection("tenants");
		logger.info("Fetching object storage usage on {}", os.getCloud());
		// Declared outside the try so that the catch can abort it and the finally can close it.
		SyncTransaction trans = configuration.getWriteTransaction();
		try (DbWriter writer = new DbWriter("ObjectStorage", mongoDb.getCollection("objectstorage"), logger, configuration.getDbName());
				MongoCursor<Document> cursor = tenants.find(new Document("cloud", os.getCloud())).iterator()) {
			// Gives the writer the transaction's client session, so its writes belong to that
			// transaction.
			writer.setSession(trans.getClientSession());
			while (cursor.hasNext()) {
				final String tenantId = cursor.next().getString("_id");
				// The listing is read as a collection of maps, one per container; an empty JSON
				// array gives 0 bytes.
				final Collection<Map<String, Object>> containers = (Collection<Map<String, Object>>) new Ason()
						.fromJson(os.httpGet(BillingUtils.OBJSTR_API_EXT + "AUTH_" + tenantId + "?format=json"));
				long bytes = 0;
				for (Map<String, Object> c : containers)
					bytes += ((Number) c.get("bytes")).longValue();
				final Document usage = new Document("id", tenantId).append("tenantid", tenantId).append("cloud", os.getCloud())
						.append("bytes", bytes).append("gb", bytes / ONE_GB).append("batchupdated", defaultRange.endTime);
				debug("Object storage usage of {} {}", () -> tenantId, () -> usage);
				// Keyed on _id equal to the tenant id, with the options in
				// BillingUtils.UPDATE_OR_INSERT. $set rewrites the usage on every run, while
				// $setOnInsert only takes effect when the update inserts, so created keeps the
				// first batch time.
				writer.add(new UpdateOneModel<Document>(new Document("_id", tenantId), new Document("$set", usage)
						.append("$setOnInsert", new Document("created", defaultRange.endTime)), BillingUtils.UPDATE_OR_INSERT));
			}
			logger.info("Fetched object storage usage of {} tenants on {}", writer.getCnt(), os.getCloud());
		} catch (HttpResponseException | RuntimeException e) {
			// The cloud is added to cloudInError and the transaction aborted before the same
			// exception is rethrown.
			cloudInError.add(os.getCloud());
			trans.abort();
			throw e;
		} finally {
			trans.close();
		}
	}

	@Override
	void postSync(Configuration configuration) {
	}

	@Override
	void preSync(Configuration configuration) {
		if (mongoDb == null) {
			mongoDb = configuration.getMongoDb();
		}
		if (defaultRange == null) {
			defaultRange = configuration.getDefaultRange();
		}
		// MongoDB treats createIndex on an index that already exists with the same spec as a
		// no-op, so calling it on every preSync does not add indexes.
		mongoDb.getCollection("objectstorage").createIndex(new Document("cloud", 1), new IndexOptions().unique(false));
	}

	/**
	 * Forwards to BillingUtils.debug with this class's logger, passing the arguments as suppliers
	 * rather than values.
	 */
	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}
}

/*
 * Fetches image details for one cloud from the compute API and stores them in the "images" MongoDB
 * collection. preSync must run first, because it fills the database and default range fields that
 * sync and transform read. sync fetches pages through os.paginatedQuery into a DbWriter that is
 * given this class as its Transformer. transform turns the created and updated timestamps into
 * epoch milliseconds and tags each image with the batch end time and the cloud name. On any
 * failure the cloud is added to cloudInError and the write transaction is aborted.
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

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageSync extends AbstractSynchronizer implements Transformer {

	static Logger logger = LoggerFactory.getLogger(ImageSync.class);

	final String transformJPath = BillingUtils.IMAGES_TRANS_JPATH1 + BillingUtils.IMAGES_TRANS_JPATH2;
	final String url = BillingUtils.COMPUTE_API_EXT + "images/detail";
	MongoDatabase mongoDb = null;
	Range defaultRange = null;

	@Override
	public Map<String, Object> transform(Map<String, Object> image, OSClient client) {
		final String created = (String) image.get("created");
		final TimeZone timeZone = client.getTimeZone("compute");
		if (!NullCheck.isNullOrEmpty(created)) {
			final Date d = BillingUtils.convertISO8601(created, timeZone);
			if (d != null) {
				image.put("created", d.getTime());
			}
		}
		final String updated = (String) image.get("updated");
		if (!NullCheck.isNullOrEmpty(updated)) {
			final Date d = BillingUtils.convertISO8601(updated, timeZone);
			if (d != null) {
				image.put("updated", d.getTime());
			}
		}
		// defaultRange must already be set by preSync; otherwise this dereference throws
		// NullPointerException.
		image.put("batchupdated", defaultRange.endTime);
		image.put("cloud", client.getCloud());
		debug("Image {}", () -> image);
		return image;
	}

	@Override
	void sync(Configuration configuration, OSClient os) throws HttpResponseException {
		List<TenantFilter> tenantsFilter = BillingUtils.getTenantFilters();
		String[] usersFilter = BillingUtils.getUsers();
		final MongoCollection<Document> collection = mongoDb.getCollection("images");
		// Fetches when no tenant filter and no user filter are set, or when the collection is
		// still empty. Example: a tenant filter is set and the collection holds 120 documents, so
		// nothing is fetched for this cloud.
		if ((NullCheck.isNullOrEmpty(tenantsFilter) && NullCheck.isNullOrEmpty(usersFilter))
				|| collection.countDocuments() == 0) {
			logger.info("Fetching Images on {}", os.getCloud());
			SyncTransaction trans = configuration.getWriteTransaction();
			// try-with-resources closes the writer before the catch and finally blocks run.
			try (DbWriter writer = new DbWriter("Images", collection, logger, configuration.getDbName(), this);) {
				writer.setSession(trans.getClientSession());
				os.paginatedQuery(url, transformJPath, writer);
				logger.info("Fetched {} Images on {}", writer.getCnt(), os.getCloud());
			} catch (HttpResponseException e) {
				cloudInError.add(os.getCloud());
				trans.abort();
				throw e;
			} catch (RuntimeException e) {
				cloudInError.add(os.getCloud());
				trans.abort();
				throw e;
			} finally {
				trans.close();
			}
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
		mongoDb.getCollection("images").createIndex(new Document("cloud", 1), new IndexOptions().unique(false));
	}

	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}
}

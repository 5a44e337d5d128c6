/*
 * Builds one bill per tenant and cloud for the current billing range by pricing each tenant's
 * instance, volume and object-storage usage, then writes the bills and, at the end of a cycle,
 * archives old data. The sync method runs preSync first, which loads the collections, the range
 * and the pricing maps into shared fields. It then takes one of three selection paths (tenant
 * filter, user filter or all tenants), and each path opens a read transaction, a DbWriter and a
 * per-cloud BillCacheData for each cloud. For every tenant, usage ranges are overlapped with price
 * ranges, evaluated through bill templates, taxed and upserted. postSync then drops the pricing
 * maps and may run the end-of-cycle export.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReplaceOneModel;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.HasRange;
import com.vallelia.jaws.billing.pojo.InstanceRange;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.PriceDefinition;
import com.vallelia.jaws.billing.pojo.PriceRange;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.pojo.TenantBill;
import com.vallelia.jaws.billing.pojo.TenantFilter;
import com.vallelia.jaws.billing.pojo.VolumeRange;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.Supplier;
import com.vallelia.jaws.billing.utils.SyncTask;
import com.vallelia.jaws.billing.utils.SyncTaskExecutor;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivefen.ason.Ason;
import org.brivefen.ason.ExpressionParser;
import org.brivefen.ason.InvalidJsonPathException;
import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * get tenant 
 * loop resources of the tenant within the bill range 
 *  calculate the bill and apply pricing 
 *  write the bill
 * 
 * */
@SuppressWarnings("unchecked")
public class Biller implements Synchronizer {

	static final Logger logger = LoggerFactory.getLogger(Biller.class);

	/**
	 * Per-cloud lookup of flavor and image documents, loaded once and shared by every tenant
	 * billed on that cloud in one pass; closing it empties both maps.
	 */
	static final class BillCacheData implements AutoCloseable {

		final String cloud;

		BillCacheData(String cloud) {
			this.cloud = cloud;
		}

		/**
		 * The priceRanges argument is not read here; only the cloud, configuration and session
		 * reach the loaded data.
		 */
		static BillCacheData create(String cloud, Map<PriceDefinition, List<PriceRange>> priceRanges,
				Configuration configuration, ClientSession session) {
			return new BillCacheData(cloud).init(configuration, session);
		}

		/**
		 * Keyed by the ids that setImageAndFlavor looks up through each resource's flavorid and
		 * imageid; both maps stay null until init runs.
		 */
		Map<String, Map<String, Object>> cloudFlavors = null;
		Map<String, Map<String, Object>> cloudImages = null;

		/**
		 * Loads both maps with the same cloud-equality query, inside the session when one is given
		 * and outside it otherwise.
		 */
		BillCacheData init(Configuration configuration, ClientSession session) {
			MongoDatabase mongoDb = configuration.getMongoDb();
			Document allactive = new Document("cloud", new Document("$eq", cloud));

			MongoCollection<Document> flavorsCollection = mongoDb.getCollection("flavors");
			this.cloudFlavors = session == null ? BillingUtils.fetchAll(flavorsCollection.find(allactive).iterator(),
					flavorsCollection.countDocuments()
					) : BillingUtils.fetchAll(flavorsCollection.find(session, allactive).iterator(),
							flavorsCollection.countDocuments());
			debug("Initialize all {} flavors!", () -> this.cloud);
			MongoCollection<Document> imagesCollection = mongoDb.getCollection("images");
			this.cloudImages = session == null ? BillingUtils.fetchAll(imagesCollection.find(allactive).iterator(),
					imagesCollection.countDocuments()
					) : BillingUtils.fetchAll(imagesCollection.find(session, allactive).iterator(),
							imagesCollection.countDocuments());
			debug("Initialize all {} images!", () -> this.cloud);
			return this;
		}

		/**
		 * Empties the loaded maps; a null map here throws, so it relies on init having filled both
		 * fields.
		 */
		void clear() {
			this.cloudFlavors.clear();
			this.cloudImages.clear();
			debug("Cleared PriceData {}", () -> this);
		}

		@Override
		public void close() {
			clear();
		}

	}

	/**
	 * Full pricing set loaded in preSync; the compute, blockstorage and objectstorage groupings
	 * below are derived from it.
	 */
	Map<PriceDefinition, List<PriceRange>> priceRanges = null;
	List<TenantFilter> tenantsFilter = null;

	/**
	 * When this is non-null and no tenant filter is set, bills are made only for the projects of
	 * these user ids.
	 */
	String[] usersFilter = null;

	/**
	 * The steps must run in this order, because every billing path reads the collections, range
	 * and pricing maps that preSync sets, and postSync nulls them afterwards.
	 */
	@Override
	public void sync(Configuration configuration) {
		preSync(configuration);
		List<SyncTask> tasks = new ArrayList<>(4);
		// A tenant filter takes precedence over a user filter; with neither, every tenant of each
		// configured cloud is billed.
		if (NullCheck.isNullOrEmpty(tenantsFilter)) {
			if(usersFilter == null)
			{
				generateBillForAllTenants(configuration, tasks);
			}
			else
			{
				generateBillForUsers(configuration, tasks);
			}
		} else {
			generateBillForTenantFilter(configuration, tasks);
		}
		// Tasks exist only in multithreaded mode, because in single-thread mode each cloud is
		// billed inline while the list is built. An HttpResponseException from the tasks is logged
		// here and not rethrown, so postSync still runs.
		if (!tasks.isEmpty()) {
			try {
				new SyncTaskExecutor(BillingUtils.ASYNC_LISTENER).run(tasks);
			} catch (HttpResponseException e) {
				logger.error("Error ", e);
			}
		}
		postSync(configuration);
	}
	
	/**
	 * Bills only the tenant ids that the filter assigns to each cloud; clouds flagged in error, or
	 * with no filtered ids, are skipped.
	 */
	void generateBillForTenantFilter(Configuration configuration, List<SyncTask> tasks) {
		Map<String, Collection<String>> groupBy = BillingUtils.groupByCloud(tenantsFilter);
		/*
		 * Invoke Bill for the filtered tenants of each cloud, in parallel if enabled
		 */
		   configuration.getClouds().forEach((cloud,value) -> {

				if (AbstractSynchronizer.cloudInError.contains(cloud)) {
					 logger.info("Error on cloud {} detected ignoring Billing", cloud);
					 return;
				}

				Collection<String> list = groupBy.get(cloud);

				if (NullCheck.isNullOrEmpty(list)) {
					return;
				}

				if (BillingUtils.MTHREADED_SYC) {
					tasks.add(new SyncTask() {
						public void run() throws HttpResponseException {
							// Each cloud gets its own read transaction. Any runtime failure aborts
							// it and is rethrown, and the finally block closes it on both paths.
							SyncTransaction trans = configuration.getReadTransaction();
							try {
								try (DbWriter writes = new DbWriter("Bills", billsCollection, logger, configuration.getDbName())) {
									// The cache is closed before the writer and the writer before
									// the transaction, because try-with-resources closes in
									// reverse order.
									try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession())) {
										list.forEach(tid -> {
											generateBillForATenant(configuration, tid, cloud, null, writes, cacheData, trans.getClientSession());
										});
										logger.info("Generated {} Bills on {}", writes.getCnt(), cloud);
									}
								}
							} catch (RuntimeException e) {
								trans.abort();
								throw e;
							} finally {
								trans.close();
							}
						}

						public String getName() {
							return cloud + "Biller";
						}
					});

				} else {

					// Same steps as the task above, run on the calling thread, so an exception
					// here stops billing for the remaining clouds.
					SyncTransaction trans = configuration.getReadTransaction();
					try {
						try (DbWriter writes = new DbWriter("Bills", billsCollection, logger, configuration.getDbName())) {
							try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession())) {
								list.forEach(tid -> {
									generateBillForATenant(configuration, tid, cloud, null, writes, cacheData, trans.getClientSession());
								});
								logger.info("Generated {} Bills on {}", writes.getCnt(), cloud);
							}// cacheData
						}// writes
					} catch (RuntimeException e) {
						trans.abort();
						throw e;
					} finally {
						trans.close();
					}
				}
		});
	 } //filter
	
	/**
	 * Runs the user sync first so the users collection is current, then reads only the filtered
	 * user ids and collects their project ids per cloud.
	 */
	void generateBillForUsers(Configuration configuration, List<SyncTask> tasks) {
	
		UserSync userSynchronizer = UserSync.getInstance();
		userSynchronizer.sync(configuration);
		Document filter = new Document("_id", new Document("$in", Arrays.asList(usersFilter)));
		
		// The filter's length is passed as the count, since at most that many users can match the
		// $in query.
		Map<String, Map<String, Object>> users = BillingUtils.fetchAll(userSynchronizer.usersCollection.find(filter).iterator(), usersFilter.length);
		Map<String, Collection<String>> groupByCloud = new HashMap<>(10);
		users.forEach((key, value) -> {// user
			Map<String, Collection<String>> tenantsWithProjectsByCloud = BillingUtils.getProjectIdsByCloud(value);
			tenantsWithProjectsByCloud.forEach((cloud, projectIds) -> {
				// The first collection seen for a cloud is stored as-is, and project ids from
				// later users are appended to it with addAll.
				Collection<String> collection = groupByCloud.get(cloud);
				if(collection == null)
				{
					groupByCloud.put(cloud, projectIds);
				}
				else
				{
					collection.addAll(projectIds);
				}
			});
		});
		
		groupByCloud.forEach((cloud, value) -> {
			// Clouds named by a user's projects but absent from the configured clouds get no bill.
			if(!configuration.getConfiguredClouds().contains(cloud)) return;
			
				if (AbstractSynchronizer.cloudInError.contains(cloud)) {
					 logger.info("Error on cloud {} detected ignoring Billing", cloud);
					 return;
				}

				if (BillingUtils.MTHREADED_SYC) {
					tasks.add(new SyncTask() {
						public void run() throws HttpResponseException {
							SyncTransaction trans = configuration.getReadTransaction();
							try {
								try (DbWriter writes = new DbWriter("Bills", billsCollection, logger,
										configuration.getDbName())) {

									try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession())) {

										value.forEach(tId ->{
											generateBillForATenant(configuration, tId, cloud,
													null, writes, cacheData, trans.getClientSession());
										});
										logger.info("Generated {} Bills on {}", writes.getCnt(), cloud);
									} // cacheData
								} // writes
							} catch (RuntimeException e) {
								trans.abort();
								throw e;
							} finally {
								trans.close();
							}
						}

						public String getName() {
							return cloud + "Biller";
						}
					});

				} else {
					SyncTransaction trans = configuration.getReadTransaction();
					try {
						try (DbWriter writes = new DbWriter("Bills", billsCollection, logger,
								configuration.getDbName())) {
							try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession())) {

								value.forEach(tId ->{
									generateBillForATenant(configuration, tId, cloud,
											null, writes, cacheData, trans.getClientSession());
								});
								logger.info("Generated {} Bills on {}", writes.getCnt(), cloud);
							} // try
						} // writes
					} catch (RuntimeException e) {
						trans.abort();
						throw e;
					} finally {
						trans.close();
					}
				}
		});
	}
	

	/**
	 * Per configured cloud, bills every tenant document whose cloud field matches; clouds flagged
	 * in error by AbstractSynchronizer are skipped.
	 */
	void generateBillForAllTenants(Configuration configuration, List<SyncTask> tasks) {
		/* Invoke Bill for all tenants of each configured cloud, in parallel if enabled */
		    configuration.getConfiguredClouds().forEach((cloud) -> {
			if (AbstractSynchronizer.cloudInError.contains(cloud)) {
				 logger.info("Error on cloud {} detected ignoring Billing", cloud);
				 return;
			}

			if (BillingUtils.MTHREADED_SYC) {
				tasks.add(new SyncTask() {
					public void run() throws HttpResponseException {

						SyncTransaction trans = configuration.getReadTransaction();
						try {
							try (DbWriter writes = new DbWriter("Bills", billsCollection, logger,
									configuration.getDbName())) {

								try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession())) {

									generateBillForAllTenant(configuration, cloud, writes, cacheData, trans.getClientSession());
								} // cacheData
							} // writes
						} catch (RuntimeException e) {
							trans.abort();
							throw e;
						} finally {
							trans.close();
						}
					}

					public String getName() {
						return cloud + "Biller";
					}
				});
			} else {
				SyncTransaction trans = configuration.getReadTransaction();
				try {
					try (DbWriter writes = new DbWriter("Bills", billsCollection, logger,
							configuration.getDbName())) {

						try (BillCacheData cacheData = BillCacheData.create(cloud, priceRanges, configuration, trans.getClientSession());) {
							generateBillForAllTenant(configuration,
									cloud, writes, cacheData, trans.getClientSession());
						} // try
					} // writes
				} catch (RuntimeException e) {
					trans.abort();
					throw e;
				} finally {
					trans.close();
				}
			}
		});
	}

	/**
	 * The pricing maps are cleared only after billing, so any later call to calculateBill needs
	 * preSync to run again first.
	 */
	void postSync(Configuration configuration) {
		instancesPricing = null;
		volumePricing = null;
		objStrPricing = null;

		if (configuration.isEndOfBillCycle()) {
			endOfBillCycle(configuration);
		}
	}

	/*
	 * Emails the bills, exports old deleted resources, bills and instance logs
	 * and uploads the exports to the archive cloud if configured.
	 */
	void endOfBillCycle(Configuration configuration) {

		// Bills are emailed before any export, so the emailer's output directory can be attached
		// to the current month's container.
		Emailer emailer = new Emailer();
		emailer.sync(configuration);

		Exporter exporter = new Exporter();

		Range defaultRange = configuration.getDefaultRange();
		Map<String, List<Path>> filesMap = new HashMap<>();

		// filesMap groups the files to upload by container name, which is the month and year; the
		// current period starts with the emailer's directory.
		String containerNameCurr = BillingUtils.getMonthAndYear(defaultRange.endTime);
		List<Path> htmlPaths = new ArrayList<>();
		htmlPaths.add(Paths.get(emailer.baseFileDir));
		filesMap.put(containerNameCurr, htmlPaths);

		// Cutoff for archiving: resources deleted on or before this moment, and bills or logs from
		// this month and earlier. For example, keeping 3 months gives now minus 3 months.
		LocalDateTime localTime = LocalDateTime.now();
		localTime = localTime.minusMonths(configuration.getKeepLastMonthsBills());

		archiveDeletedResource(exporter, filesMap, localTime, "volumes");
		archiveDeletedResource(exporter, filesMap, localTime, "instances");
		archiveDeletedResource(exporter, filesMap, localTime, "tenants");
		archiveInstanceLog(exporter, filesMap, localTime);

		Map<String, Object> archiveConfig = configuration.getArchiveConfig();
		if (!NullCheck.isNullOrEmpty(archiveConfig)) {
			String archivalCloud = (String) archiveConfig.get("cloud");
			String archivalPrefix = (String) archiveConfig.get("prefix");

			// purge defaults to false and is passed to each upload unchanged.
			Boolean purgeAfter = Ason.getBoolean(archiveConfig, "purge", false);

			List<OSClient> clients = configuration.getClient(archivalCloud);
			// Only the first client configured for the archive cloud is used, and every container
			// is uploaded under the configured prefix plus the month key.
			OSClient client = clients.get(0);
			filesMap.forEach((key, value) -> {
				BillingUtils.uploadToCloud(client.getOSClientV3(),  archivalPrefix + key, value, purgeAfter);
			});
		}
	}

	// Exports bills and instance logs month by month going back from localTime until a month has no data
	 void archiveInstanceLog(Exporter exporter, Map<String, List<Path>> filesMap, LocalDateTime localTime) {
		// The loop stops at the first month in which neither the bill collection nor the
		// instance-log collection has any documents, so a gap month ends the export even if older
		// months hold data.
		while (true) {
			String billName = BillingUtils.getBillName(localTime);
			String containerName = BillingUtils.getMonthAndYear(localTime);

			String logsName = "instances_logs_" + containerName;
			List<Path> gzPaths = new ArrayList<>();
			boolean purge = false;
			MongoCollection<Document> billsCollection = mongoDb.getCollection(billName);
			// An empty bill collection adds no file, but the same month's logs can still be
			// exported.
			if (billsCollection.countDocuments() <= 0) {
				// no data
			} else {
				String fileName = BillingUtils.BACKUP_DIR + FileSystems.getDefault().getSeparator()
						+ billName + ".gz";
				exporter.exportData(billName, fileName, mongoDb, true);
				gzPaths.add(Paths.get(fileName));
				purge = true;
			}
			MongoCollection<Document> instancesLogsCollection = mongoDb.getCollection(logsName);
			if (instancesLogsCollection.countDocuments() <= 0) {
				// no data
			} else {
				String fileName = BillingUtils.BACKUP_DIR + FileSystems.getDefault().getSeparator()
						+ logsName + ".gz";
				exporter.exportData(logsName, fileName, mongoDb, true);
				gzPaths.add(Paths.get(fileName));
				purge = true;
			}
			// The purge flag marks only that something was exported this month; the files go into
			// the month's bucket, then the loop steps back one month.
			if (!purge)
				break;
			filesMap.computeIfAbsent(containerName, key -> new ArrayList<>()).addAll(gzPaths);
			localTime = localTime.minusMonths(1);
		}
	}

	 /**
	  * Exports every resource of the given collection with DELETED status whose deletedbybatchat
	  * time is at or before localTime, converted to epoch milliseconds in the billing time zone,
	  * into one gzip file named after the resource and month.
	  */
	 void archiveDeletedResource(Exporter exporter, Map<String, List<Path>> filesMap, LocalDateTime localTime,
			String resourceName) {
		// archive resources deleted up to localTime
		Document findDelQuery = new Document();
		findDelQuery.put("status", new Document("$eq", "DELETED"));
		findDelQuery.put("deletedbybatchat", new Document("$lte",
				localTime.atZone(BillingUtils.DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli()));

		String containerName = BillingUtils.getMonthAndYear(localTime);

		String fileName = BillingUtils.BACKUP_DIR + FileSystems.getDefault().getSeparator() + resourceName + "_"
				+ containerName + ".gz";

		// The file is queued for upload only when the export reports more than zero records.
		if (exporter.exportData(resourceName, fileName, mongoDb,
				mongoDb.getCollection(resourceName).find(findDelQuery).iterator(), false, true) > 0) {
			filesMap.computeIfAbsent(containerName, key -> new ArrayList<>()).add(Paths.get(fileName));
		}
	}

	/**
	 * Shared state set by preSync and read by every billing method and every task; it is not
	 * guarded for concurrent writes.
	 */
	MongoDatabase mongoDb = null;
	MongoCollection<Document> tenantsCollection = null;
	MongoCollection<Document> instancesCollection = null;
	MongoCollection<Document> instancelogsCollection = null;
	MongoCollection<Document> volumesCollection = null;
	MongoCollection<Document> billsCollection = null;

	/**
	 * Both names derive from defaultRange, so each run writes bills and reads instance logs for
	 * the range chosen in preSync.
	 */
	String billsCollectionName = null;

	String instancesLogsCollectionName = null;

	/**
	 * Price ranges grouped per pricing type; calculateBill iterates every group and every range
	 * inside it.
	 */
	Map<String, List<PriceRange>> instancesPricing = null;
	Map<String, List<PriceRange>> volumePricing = null;
	Map<String, List<PriceRange>> objStrPricing = null;
	/**
	 * Applied once per bill after all items are added.
	 */
	double taxRate = 0.0;
	Range defaultRange = null;
	
	 void preSync(Configuration configuration) {
		preSync(configuration, 0);
	}
	
	
	 /**
	  * A diffMonth of 0 bills the configuration's default range; a positive value builds the range
	  * from the current month minus diffMonth, up to the default range's end time.
	  */
	 void preSync(Configuration configuration, int diffMonth) {

		tenantsFilter = BillingUtils.getTenantFilters();
		usersFilter = BillingUtils.getUsers();
		
		taxRate = configuration.getTaxRate();
		// The database handle is kept from the first call, and the collections are fetched again
		// on each call.
		if (mongoDb == null) {
			mongoDb = configuration.getMongoDb();
		}

		tenantsCollection = mongoDb.getCollection("tenants");
		instancesCollection = mongoDb.getCollection("instances");
		volumesCollection = mongoDb.getCollection("volumes");

		if (diffMonth == 0) {
			defaultRange = configuration.getDefaultRange();
		} else {
			defaultRange = BillingUtils.getDefaultRange(BillingUtils.getCurrentMonth() - diffMonth,
					configuration.getDefaultRange().endTime);
		}

		// Instance logs are kept one collection per month, named from the range's end time.
		instancesLogsCollectionName = "instances_logs_" + BillingUtils.getMonthAndYear(defaultRange.endTime);
		instancelogsCollection = mongoDb.getCollection(instancesLogsCollectionName);
		
		billsCollectionName = BillingUtils.getBillName(defaultRange);
		billsCollection = mongoDb.getCollection(billsCollectionName);
		// A non-unique index on cloud, because a bills collection holds one document per tenant
		// across all clouds.
		billsCollection.createIndex(new Document("cloud", 1), new IndexOptions().unique(false));

		// The whole pricing set is split by type here: compute, blockstorage and objectstorage.
		priceRanges = getPriceRanges(configuration);
		instancesPricing = BillingUtils.groupByDates(priceRanges, "compute");
		debug("Instances PriceRange Ranges {}", () -> BillingUtils.toJson(instancesPricing));
		volumePricing = BillingUtils.groupByDates(priceRanges, "blockstorage");
		debug("Volume PriceRange Ranges {}", () -> BillingUtils.toJson(volumePricing));
		objStrPricing = BillingUtils.groupByDates(priceRanges, "objectstorage");
		debug("Object Storage PriceRange Ranges {}", () -> BillingUtils.toJson(objStrPricing));
	}

	/**
	 * Reads every pricing document inside a read transaction when that transaction provides a
	 * session, and closes the transaction even when parsing throws.
	 */
	Map<PriceDefinition, List<PriceRange>> getPriceRanges(Configuration configuration) {
		MongoCollection<Document> pricingCollection = mongoDb.getCollection("pricing");
		long count = pricingCollection.countDocuments();
		SyncTransaction trans = configuration.getReadTransaction();
		try {
			ClientSession clientSession = trans.getClientSession();
			Map<String, Map<String, Object>> available = clientSession == null ?
					BillingUtils.fetchAll(pricingCollection.find().iterator(), count) 
					: BillingUtils.fetchAll(pricingCollection.find(clientSession).iterator(), count);

			return BillingUtils.getPriceRanges(configuration, available);
		} finally {
			trans.close();
		}
	}

	/**
	 * Loads every tenant whose cloud field equals this cloud and bills each with its document
	 * already in hand, so generateBillForATenant skips its own tenant lookup.
	 */
	void generateBillForAllTenant(Configuration configuration, String cloud,
			DbWriter writes, BillCacheData cacheData, ClientSession session) {

		MongoCollection<Document> tenantsCollection = mongoDb.getCollection("tenants");
		
		// The count covers the whole tenants collection, not just this cloud, and is only passed
		// to fetchAll alongside the cursor.
		long count = session == null ? tenantsCollection.countDocuments() : tenantsCollection.countDocuments(session);

		Document allcloudtenants = new Document("cloud", new Document("$eq", cloud));

		Map<String, Map<String, Object>> allActiveTenants = session == null ?
				BillingUtils.fetchAll(tenantsCollection.find(allcloudtenants).iterator(), count) : 
					BillingUtils.fetchAll(tenantsCollection.find(session, allcloudtenants).iterator(), count);
		allActiveTenants.forEach((key, value) -> {
			generateBillForATenant(configuration, key, cloud, value, writes, cacheData,
					 session);
		});
		logger.info("Generated {} Bills on {}", writes.getCnt(), cloud);
	}

	/**
	 * Looks up a single tenant by _id, inside the session when one is given; the mongoDb parameter
	 * is not read.
	 */
	Map<String, Object> findTenant(MongoDatabase mongoDb, MongoCollection<Document> tenantsCollection, String tenantId,
			ClientSession session) {

		if (session == null)
			return BillingUtils.getAnObject(tenantsCollection.find(new Document("_id", tenantId)).iterator());
		else
			return BillingUtils
					.getAnObject(tenantsCollection.find(session, new Document("_id", tenantId)).iterator());

	}

	/**
	 * Builds one InstanceRange per log entry for the tenant in the current month's instance-log
	 * collection; a tenant with no logs yields an empty list.
	 */
	List<HasRange> getInstanceRanges(String tenantId, ClientSession session) {
		List<HasRange> list = new ArrayList<>(2);

		try (MongoCursor<Document> cursor = session == null ?
				this.instancelogsCollection.find(new Document("tenantid", new Document("$eq", tenantId))).iterator() : 
					this.instancelogsCollection.find(session, new Document("tenantid", new Document("$eq", tenantId))).iterator()) {
			while (cursor.hasNext()) {
				Document doc = cursor.next();
				InstanceRange instanceRange = new InstanceRange(doc);
				list.add(instanceRange);
			}
		}

		return list;

	}

	/**
	 * Volumes deleted within defaultRange plus the volumes the tenant document lists, turned into
	 * billable ranges.
	 */
	List<HasRange> getVolumeRanges(String tenantId, Map<String, Object> tenant, ClientSession session) {

		Map<String, Map<String, Object>> volumesToBeBilled = findResources(mongoDb, this.volumesCollection, tenant,
				tenantId, defaultRange, "volumes", session);

		return toVolumeRanges(volumesToBeBilled, defaultRange);

	}

	/**
	 * Reads all object-storage records for the tenant with no date filter, so limiting them to the
	 * billing range is left to toVolumeRanges.
	 */
	List<HasRange> getObjStrRanges(String tenantId, ClientSession session) {
		MongoCollection<Document> objStrCollection = mongoDb.getCollection("objectstorage");
		Document query = new Document("tenantid", new Document("$eq", tenantId));
		return toVolumeRanges(BillingUtils.fetchAll(session == null ? objStrCollection.find(query).iterator()
				: objStrCollection.find(session, query).iterator(), 1), defaultRange);
	}

	/**
	 * Wraps each resource in a VolumeRange after clipping it to the default range with
	 * BillingUtils.getRange. Resources for which getRange returns null are dropped.
	 */
	static List<HasRange> toVolumeRanges(Map<String, Map<String, Object>> volumesToBeBilled, Range defaultRange) {

		if (!NullCheck.isNullOrEmpty(volumesToBeBilled)) {
			List<HasRange> ranges = new ArrayList<>(volumesToBeBilled.size());

			volumesToBeBilled.forEach((key, value) -> {
				Range range = BillingUtils.getRange(value, defaultRange);
				if (range != null)
					ranges.add(new VolumeRange(range, value));
			});

			return ranges;
		}

		// Empty or null input gives null rather than an empty list; calculateStorageBill handles
		// both through isNullOrEmpty.
		return null;
	}

	/**
	 * Merges two result sets keyed by resource id. When an id appears in both, the tenant-listed
	 * copy replaces the deleted one, because it is put into the map second.
	 */
	Map<String, Map<String, Object>> findResources(MongoDatabase mongoDb,
			MongoCollection<Document> dbcollection, Map<String, Object> tenant,
			String tenantId,  Range range, String token, ClientSession session) {

		Map<String, Map<String, Object>> resourcesMaps = new HashMap<>(3);

		// 1. resources of the tenant deleted within the range
		Document deletedQuery = new Document();
		deletedQuery.put("status", new Document("$eq", "DELETED"));
		deletedQuery.put("deletedbybatchat",
				new Document("$gte", range.startTime).append("$lte", range.endTime));
		deletedQuery.put("tenantid", new Document("$eq", tenantId));
		Map<String, Map<String, Object>> deletedResources = BillingUtils
				.fetchAll(session == null ? dbcollection.find(deletedQuery).iterator() :
					dbcollection.find(session, deletedQuery).iterator(), 2);

		if (!NullCheck.isNullOrEmpty(deletedResources)) {
			debug("Billing tenantId {} deleted resources {} {}", () -> tenantId, () -> token, () -> deletedResources);
			resourcesMaps.putAll(deletedResources);
		}

		// 2. resources listed in the tenant
		Document inQuery = new Document();
		// The token doubles as the collection name and the tenant field holding that resource's id
		// list, such as volumes.
		List<String> ids = (List<String>) tenant.get(token);
		inQuery.put("_id", new Document("$in", ids));

		Map<String, Map<String, Object>> resources = session == null ? 
				BillingUtils.fetchAll(dbcollection.find(inQuery).iterator(), 10) :
					BillingUtils.fetchAll(dbcollection.find(session, inQuery).iterator(), 10);
		if (!NullCheck.isNullOrEmpty(resources)) {
			debug("Billing tenantId {} resources list {} {}", () -> tenantId, () -> token, () -> resources);
			resourcesMaps.putAll(resources);
		}
		return resourcesMaps;
	}

	/**
	 * A null or empty tenant map triggers a lookup by id. A tenant that still cannot be found gets
	 * no bill, and no exception is raised.
	 */
	void generateBillForATenant(Configuration configuration,
			String tenantId, String cloud, Map<String, Object> tenant, DbWriter writes,
			BillCacheData cacheData, ClientSession session) {

		// The bill's start and end come from the configuration's default range, while volume and
		// object-storage ranges use the defaultRange field set in preSync.
		Range defaultRange = configuration.getDefaultRange();
		if (NullCheck.isNullOrEmpty(tenant)) {
			tenant = findTenant(mongoDb, this.tenantsCollection, tenantId, session);
		}
		if (NullCheck.isNullOrEmpty(tenant)) {
			logger.info("Unable to generate bill because tenant doesn't exist tenantid {} on cloud {}", tenantId,
					cloud);
			return;
		}

		String tenantName = (String) tenant.get("name");

		logger.info("Billing started for cloud {} tenantId {} name {}", cloud, tenantId, tenantName);
		TenantBill bill = new TenantBill(tenantId, tenantName, cloud, defaultRange.startTime, defaultRange.endTime);

		// instance ranges from the instance logs of the tenant
		List<HasRange> instanceRanges = getInstanceRanges(tenantId, session);
		// volume ranges from deleted volumes and volumes listed in the tenant
		List<HasRange> volumeRanges = getVolumeRanges(tenantId, tenant, session);
		// object storage ranges from the usage that objstr recorded for the tenant
		List<HasRange> objStrRanges = getObjStrRanges(tenantId, session);

		debug("Billing for tenant {} instanceRanges {}", () -> tenantId,
				() -> BillingUtils.toJson(instanceRanges));
		debug("Billing for tenant {} volumeRanges {}", () -> tenantId,
				() -> BillingUtils.toJson(volumeRanges));

		calculateBill(configuration, tenantId, cloud, tenant, cacheData,
				bill, instanceRanges, volumeRanges, objStrRanges);

		// Tenants whose total is zero or less get no bill document, so a tenant with no usage in
		// this run keeps no bill written by it.
		if (bill.getTotal() > 0) {
			Map<String, Object> json = bill.toJson();
			json.put("_id", tenantId);
			Document whereQuery = new Document();
			whereQuery.put("_id", new Document("$eq", tenantId));
			// Replaces the document whose _id is the tenant id, or inserts it, so rerunning the
			// sync overwrites the tenant's bill for the month rather than adding a second one.
			writes.add(new ReplaceOneModel<>(whereQuery, new Document(json), BillingUtils.REPLACE_OR_INSERT));
			logger.info("Updated bill for tenantId {} bill {}", tenantId, BillingUtils.toJson(json));
		} else {
			logger.info("No Usage reported for tenant {} name {} No bills generated!", tenantId, tenantName);
		}

	}

	/**
	 * Instance usage is billed against every compute price range it overlaps, and one instance
	 * overlapping two price periods produces one item per period. Volumes and object storage then
	 * go through calculateStorageBill, and tax comes last.
	 */
	void calculateBill(Configuration configuration, String tenantId, String cloud, Map<String, Object> tenant,
			BillCacheData cacheData, TenantBill bill,
			List<HasRange> instanceRanges, List<HasRange> volumeRanges, List<HasRange> objStrRanges) {

		instancesPricing.forEach((k, ls) -> {
			ls.forEach(priceRange -> {
				Range prange = priceRange.getRange();

				if (!NullCheck.isNullOrEmpty(instanceRanges)) {
					instanceRanges.forEach(resourceRange -> {
						Range rrange = resourceRange.getRange();
						if (rrange == null) {
							logger.info("No Active Range For {}", BillingUtils.toJson(resourceRange));

						} else {
							Range br = getBillableRange(prange, rrange);
							if (br != null) {
								// The resource info is copied so that adding billablehrs does not
								// change the range's own info map.
								HashMap<String, Object> resource = new HashMap<>(resourceRange.getInfo());
								PriceDefinition priceDefinition = priceRange.getPriceDefinition();
								Map<String, Object> billTemplates = priceDefinition.getBillTemplates();

								// Image and flavor must be set before the check below, which reads
								// flavorObj from the same templates map.
								setImageAndFlavor(resource, billTemplates, cacheData);
								// without a filter an instance needs a known flavor to be billed
								String filter = priceDefinition.getFilter();
								if (NullCheck.isNullOrEmpty(filter) && billTemplates.get("flavorObj") == null) {
									logger.info("Unable to find Flavor for resource {} ignoring", resource);
								} else {
									// Instance duration comes from the resource range's
									// getDuration for the overlap, while storage uses the
									// overlap's own duration.
									long duration = resourceRange.getDuration(br);
									debug("{} Billable Range {} resourceRange {} duration {}",
											() -> resource.get("id"), () -> br, () -> resourceRange,
											() -> duration);
									double cHrs = duration / BillingUtils.ONE_HOUR_IN_MILLISECS;
									resource.put("billablehrs", cHrs);

									calculateBillTemplate(configuration, cloud, bill, br, priceRange, resource, billTemplates);
								}
							}
						}
					});
				}
			});

		});

		// Volumes and object storage share the same storage pricing logic and differ only in the
		// price map and ranges passed.
		calculateStorageBill(configuration, cloud, bill, volumePricing, volumeRanges);
		calculateStorageBill(configuration, cloud, bill, objStrPricing, objStrRanges);

		// Tax is applied once, after every instance and storage item has been added.
		bill.applyTax(taxRate);

	}

	/**
	 * Bills volumes and object storage alike: every storage range overlapping a price range is
	 * billed for the hours of the overlap.
	 */
	void calculateStorageBill(Configuration configuration, String cloud, TenantBill bill,
			Map<String, List<PriceRange>> storagePricing, List<HasRange> storageRanges) {
		storagePricing.forEach((k, ls) -> {
			ls.forEach(priceRange -> {
				Range prange = priceRange.getRange();

				if (!NullCheck.isNullOrEmpty(storageRanges)) {
					storageRanges.forEach(resourceRange -> {
						Range rrange = resourceRange.getRange();
						if (rrange == null) {
							logger.info("No Active Range For {}", BillingUtils.toJson(resourceRange));

						} else {
							Range br = getBillableRange(prange, rrange);
							if (br != null) {
								PriceDefinition priceDefinition = priceRange.getPriceDefinition();
								Map<String, Object> billTemplates = priceDefinition.getBillTemplates();
								HashMap<String, Object> resource = new HashMap<>(resourceRange.getInfo());

								// The hour is a double, so the division keeps the fraction: a
								// 5,400,000 ms duration gives 1.5 hours, not 1.
								double cHrs = br.getDuration() / BillingUtils.ONE_HOUR_IN_MILLISECS;
								resource.put("billablehrs", cHrs);
								calculateBillTemplate(configuration, cloud, bill, br, priceRange,
										resource, billTemplates);
							}
						}
					});
				}
			});

		});
	}

	/**
	 * Returns the overlap of a price range p and a resource range r, or null when neither contains
	 * the other and neither contains an end point of the other. Example: if p runs 0 to 10 and r
	 * runs 5 to 15, then p has 5 but not 15, which gives 5 to 10.
	 */
	Range getBillableRange(Range p, Range r) {
		if (p.isWithin(r))
			return p;
		if (r.isWithin(p))
			return r;
		// This is a partial overlap with r starting inside p, so the bill runs from r's start to
		// p's end.
		if (p.has(r.startTime) && !p.has(r.endTime)) {
			return new Range(r.startTime, p.endTime);
		}
		// This is the mirror case, with r ending inside p, so the bill runs from p's start to r's
		// end.
		if (!p.has(r.startTime) && p.has(r.endTime)) {
			return new Range(p.startTime, r.endTime);
		}

		return null;
	}

	/**
	 * Template inputs removed from each evaluated item, so the stored bill item keeps only the
	 * computed fields.
	 */
	static final List<String> CAL_KEYS = Collections
			.unmodifiableList(Arrays.asList("resource","pricing","range","imageObj","flavorObj"));
	
	/**
	 * Places the resource, the price info and the billable range into the templates and evaluates
	 * them into one bill item. It adds the item directly when the price has no filter, or only
	 * when the cloud's rule accepts the value at the filter path.
	 */
	void calculateBillTemplate(Configuration configuration, String cloud, TenantBill bill, Range br, PriceRange priceRange,
			Map<String, Object> resource, Map<String, Object> billTemplates) {

		PriceDefinition pd = priceRange.getPriceDefinition();
		String filter = pd.getFilter();
		String priceType = pd.getPriceType();
		String subType = pd.getSubType();

		billTemplates.put("resource", resource);
		billTemplates.put("pricing", priceRange.getInfo());
		billTemplates.put("range", br.toMap());
		debug(" Bill {} for billTemplates {} ", () -> pd.getDisplayName(), () -> BillingUtils.toJson(billTemplates));

		// The evaluation result is copied into a new map before the input keys are removed from
		// it.
		Map<String, Object> billItem = new HashMap<>(ExpressionParser.eval(billTemplates));
		if (NullCheck.isNullOrEmpty(filter)) {
			CAL_KEYS.forEach(key -> billItem.remove(key));
			debug("Added BillItem {} ", () -> billItem);
			bill.add(billItem);
		} else {
			try {
				// The filter is read as a path into the evaluated item, and the value found there
				// is passed to the rule for this cloud, price type and subtype.
				Object obj =Ason.getJson(billItem, filter, null);
				debug(" Bill for filter is {} disobj {}", () -> filter, () -> obj);
				if (configuration.getRule(cloud, priceType, subType).apply(obj)) {
					CAL_KEYS.forEach(key -> billItem.remove(key));
					debug("Added BillItem {} ", () -> billItem);
					bill.add(billItem);
				}

			} catch (InvalidJsonPathException e) {

				// A bad filter path becomes an IllegalArgumentException carrying the filter text.
				// As a runtime exception it aborts the cloud's read transaction in the calling
				// path.
				throw new IllegalArgumentException(filter);
			}
		}
	}

	/**
	 * Adds imageObj and flavorObj to the templates from the cloud cache, keyed by the resource's
	 * imageid and flavorid; an unknown id stores null.
	 */
	void setImageAndFlavor(Map<String, Object> info, Map<String, Object> billTemplates,
			BillCacheData cacheData) {
		if (cacheData.cloudImages != null)
			billTemplates.put("imageObj", cacheData.cloudImages.get((String) info.get("imageid")));
		if (cacheData.cloudFlavors != null)
			billTemplates.put("flavorObj", cacheData.cloudFlavors.get((String) info.get("flavorid")));

	}

	/**
	 * Parameters are passed as suppliers, so expensive values such as JSON dumps are built only if
	 * BillingUtils.debug uses them.
	 */
	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}

}

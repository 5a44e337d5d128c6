/*
 * Collects each cloud's projects, servers and volumes into a per-cloud CloudData, then reconciles
 * them with the MongoDB collections "tenants", "volumes" and "instances" and with a monthly
 * instance-log collection that records billable action ranges. For each cloud, sync(configuration,
 * os) or runSyncByUser creates a CloudData and fills it through syncTenants, which runs the three
 * fetches in parallel or in sequence and then links the results. It then writes the data with
 * pushToDb in one write transaction and clears the CloudData in a finally block. preSync must run
 * first, because it sets defaultRange and the log collection name that the fetch and write steps
 * read. A failed paginated fetch adds the cloud to cloudInError, and pushToDb then skips that
 * cloud's writes.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.vallelia.jaws.billing.pojo.ActionRange;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.DataReceiver;
import com.vallelia.jaws.billing.pojo.Instance;
import com.vallelia.jaws.billing.pojo.InstanceRange;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.pojo.Tenant;
import com.vallelia.jaws.billing.pojo.TenantFilter;
import com.vallelia.jaws.billing.utils.AsyncExecutor;
import com.vallelia.jaws.billing.utils.AsyncListener;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.InstanceRangeWalker;
import com.vallelia.jaws.billing.utils.Supplier;
import com.vallelia.jaws.billing.utils.SyncTask;
import com.vallelia.jaws.billing.utils.SyncTaskExecutor;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantSync extends AbstractSynchronizer {

	/**
	 * Written into the status of tenants, volumes, instances and closed log entries; its
	 * lower-case form becomes the end action of the final range when an instance log is closed.
	 */
	static final String DELETED_STATUS = "DELETED";

	final static Logger logger = LoggerFactory.getLogger(TenantSync.class);

	/**
	 * Working set for one cloud's sync pass. The fetch methods and linkers fill it, the push
	 * methods read it, and clear() empties it. The executor runs per-server action queries in the
	 * background when BillingUtils.MTHREADED_SYC is set.
	 */
	static final class CloudData {
		
		final String name;
		
		CloudData(String name) {
			this.name = name;
			// A separate executor per CloudData, so await, abort and close act only on this
			// cloud's server-action queries.
			this.exe = new AsyncExecutor(name + "ServerActions");
		}

		/**
		 * Keyed by server id; addServer keeps the first Instance stored for an id and returns it
		 * for later hits.
		 */
		final Map<String, Instance> instancesMap = new HashMap<String, Instance>(5);

		/**
		 * Keyed by volume id and holding the transformed volume maps; addVolume keeps the first
		 * map stored for an id.
		 */
		final Map<String, Map<String, Object>> volumesMap = new HashMap<String, Map<String, Object>>(5);
		/**
		 * Keyed by project id; addProject never stores a project with no name or one named
		 * "admin".
		 */
		final Map<String, Tenant> tenantsMap = new HashMap<String, Tenant>(5);
		/**
		 * Instances whose transformed "imageid" is empty; linkInstancestoVolumes resolves their
		 * image from an attached volume.
		 */
		final List<Instance> launchedFromVolume = new ArrayList<Instance>(2);
		/**
		 * Instance id to the "imageref" of an attached volume; the push steps use it as the image
		 * id whenever the instance or its log entry has none.
		 */
		final Map<String, String> instanceFromVolume = new HashMap<String, String>();
		/**
		 * Ids of ACTIVE servers whose action query failed. updateDeletedResources removes them
		 * from the instance ids it marks as deleted.
		 */
		final Collection<String> errorServers = new ArrayList<String>();
		final AsyncExecutor exe;
		
		
		void execute(Runnable task) {
			this.exe.execute(task);
		}

		/**
		 * Called on the success path of syncTenants' onFinish, after linking, so the queued
		 * server-action queries are waited on before pushToDb reads each instance's actions.
		 */
		void await() {
			logger.info("Awaiting server actions threads");
			this.exe.await();
		}
		
		/**
		 * Runs in the finally block of every per-cloud pass, so no map carries entries into the
		 * next pass; it also closes this cloud's executor.
		 */
		void clear() {
			instancesMap.clear();
			volumesMap.clear();
			tenantsMap.clear();
			launchedFromVolume.clear();
			instanceFromVolume.clear();
			debug("Cleared CloudData {}", () -> this);
			this.exe.close();
		}
		
		/**
		 * Used on the failure path of onFinish in place of await.
		 */
		void abort() {
			this.exe.abort();
		}
	}

	/**
	 * Private so that getInstance hands out the one shared object; the fields below (mongoDb,
	 * defaultRange, the log collection name) are shared by every cloud this object processes.
	 */
	private TenantSync() {

	}

	private final static TenantSync instance = new TenantSync();

	public static TenantSync getInstance() {
		return TenantSync.instance;
	}

	/**
	 * Bound lazily from the configuration on the first pushToDb or resetBillableHours call.
	 */
	MongoDatabase mongoDb = null;
	/**
	 * Set by preSync. Its endTime is the batch timestamp written into batchupdated,
	 * deletedbybatchat and the end of new action ranges, and its startTime seeds the action walk
	 * for new instances.
	 */
	Range defaultRange = null;
	/**
	 * Month-specific log collection name, "instances_logs_" plus the month and year of
	 * defaultRange.endTime, set by preSync.
	 */
	String instancesLogsCollectionName = null;

	@Override
	void postSync(final Configuration configuration) {

	}

	/**
	 * Writes tenants first, then volumes, then instances, all bound to the session of one write
	 * transaction. A RuntimeException from any step aborts the transaction and is rethrown, and
	 * the transaction is closed in every case. A cloud already marked in error is skipped
	 * entirely, so partial fetch results are not written.
	 */
	void pushToDb(final Configuration configuration, final String cloud, final CloudData cloudData) {
		if (mongoDb == null) {
			this.mongoDb = configuration.getMongoDb();
		}
		if (!cloudInError.contains(cloud)) {
			SyncTransaction trans = configuration.getWriteTransaction();
			try {
				pushTenants(configuration, cloud, cloudData, trans.getClientSession());
				pushVolumes(configuration, cloud, cloudData, trans.getClientSession());
				pushInstances(configuration, cloud, cloudData, trans.getClientSession());
			} catch (RuntimeException e) {
				trans.abort();
				throw e;
			} finally {
				trans.close();
			}
		} else {
			logger.info("Error on cloud {} detected ignoring Tenant Sync Processing data", cloud);
		}
	}

	/**
	 * Ensures the non-unique lookup indexes on both collections, opens session-bound writers for
	 * instances and for their logs, and passes in every stored instance document of this cloud for
	 * comparison.
	 */
	void pushInstances(final Configuration configuration, final String cloud, CloudData cloudData, ClientSession session) {
		final MongoCollection<Document> instancesCollection = mongoDb.getCollection("instances");
		final MongoCollection<Document> instancesLogsCollection = mongoDb.getCollection(instancesLogsCollectionName);
		instancesCollection.createIndex(new Document("cloud", 1), new IndexOptions().unique(false));
		instancesCollection.createIndex(new Document("tenantid", 1), new IndexOptions().unique(false));
		instancesLogsCollection.createIndex(new Document("id", 1), new IndexOptions().unique(false));
		instancesLogsCollection.createIndex(new Document("tenantid", 1), new IndexOptions().unique(false));
		
		// The nested try blocks close logwrites before writes.
		try (final DbWriter writes = new DbWriter("Instances", instancesCollection, logger, configuration.getDbName());) {
			try (final DbWriter logwrites = new DbWriter("InstancesLogs", instancesLogsCollection, logger, configuration.getDbName())) {
				writes.setSession(session);
				logwrites.setSession(session);
				pushInstances(configuration, writes, logwrites, fetchAllResourcesOnCloud(cloud, instancesCollection),cloudData);
			}
		}

	}

	/**
	 * Each fetched instance either updates its stored record (updateInstance) or is inserted with
	 * a first log entry (addNewInstance). newVal is the server map after
	 * BillingUtils.setEmptyImage has used instanceFromVolume for volume-launched instances.
	 */
	void pushInstances(final Configuration configuration, final DbWriter writes, final DbWriter logwrites,
			final Map<String, Map<String, Object>> allAvailable, final CloudData cloudData) {

		// Despite the name, this is the batch range end and not the wall clock, so every document
		// written in one pass carries the same timestamp.
		final long currentTimeMillis = defaultRange.endTime;
		cloudData.instancesMap.forEach((instanceId, instance) -> {
			final Map<String, Object> newVal = BillingUtils.setEmptyImage(instance.getServer(), cloudData.instanceFromVolume);
			final Map<String, Object> dbVal = allAvailable.get(instanceId);
			if (dbVal != null) {
				updateInstance(writes, logwrites, currentTimeMillis, instance, instanceId, newVal, dbVal,
						instance.getTenantId(), cloudData);
			} else {
				addNewInstance(writes, logwrites, currentTimeMillis, instance, instanceId, newVal, cloudData);
			}
		});

	}

	/**
	 * Orders log entries by ascending batchupdated, so the most recently written entry sorts last.
	 */
	final static Comparator<Map<String, Object>> SORT_INSTANCE_LOG_BY_BATCHUPDATED_ASC = (o1, o2) -> {
		final Long t1 = (Long) o1.get("batchupdated");
		final Long t2 = (Long) o2.get("batchupdated");
		return BillingUtils.compareLong(t1, t2);
	};

	/**
	 * Reads every entry for the instance id from this month's log collection and returns null when
	 * there is none, the only entry when there is one, or otherwise the entry with the highest
	 * batchupdated. Example: entries with batchupdated 100, 300 and 200 sort to 100, 200, 300, and
	 * the entry with 300 is returned.
	 */
	Document lastInstancesLogsEntry(final String instanceId) {
		final Document whereQuery = new Document("id", new Document("$eq", instanceId));
		final MongoCollection<Document> instancesLogsCollection = mongoDb.getCollection(this.instancesLogsCollectionName);
		final List<Document> instanceLogMaps = new ArrayList<Document>(2);
		try (final MongoCursor<Document> cursor = instancesLogsCollection.find(whereQuery).iterator();) {
			while (cursor.hasNext()) {
				instanceLogMaps.add(cursor.next());
			}
		}
		if (NullCheck.isNullOrEmpty(instanceLogMaps)) {
			logger.info("No instanceLog for instance {}", instanceId);
			return null;
		} else {
			if (instanceLogMaps.size() == 1) {
				return instanceLogMaps.get(0);
			}
			Collections.sort(instanceLogMaps, SORT_INSTANCE_LOG_BY_BATCHUPDATED_ASC);
			return instanceLogMaps.get(instanceLogMaps.size() - 1);
		}
	}

	/**
	 * Chooses how an already-stored instance is updated from its latest log entry and the actions
	 * recorded since that entry's batchupdated. If there is no entry this month, a new one is
	 * inserted. If there are no new actions and the status is unchanged, a chargeable status
	 * extends the period. If there are no new actions but the status changed, only the instance
	 * document is replaced. New actions lead to mergeAndSplitExistingInstances.
	 */
	void updateInstance(final DbWriter writes, final DbWriter logwrites, final long currentTimeMillis,
			final Instance instance, final String instanceId, final Map<String, Object> newVal,
			final Map<String, Object> dbVal, final String tenantId, final CloudData cloudData) {

		final String instatus = instance.getStatus();
		final String oldstatus = (String) dbVal.get("status");
		final Document findOldLastLogEntry = lastInstancesLogsEntry(instanceId); // Get last usageLog entry from DB

		// With no entry in this month's collection, a fresh entry is built from all of the
		// instance's actions, and the stored instance document is left as it is.
		if (findOldLastLogEntry == null) {
			addInstanceLogs(logwrites, currentTimeMillis, instance, instanceId, newVal, cloudData);
			return;
		}

		final Long batchupdated = (Long) findOldLastLogEntry.get("batchupdated");
		debug("Get getActionsAfter {} instance {} ", () -> batchupdated, () -> BillingUtils.toJson(instance));
		// Only actions after the last billed batch and up to this batch's end matter; older
		// actions are already reflected in the stored ranges.
		final List<Map<String, Object>> actionsAfter = instance.getActionsBetween(batchupdated, defaultRange.endTime);
		if (NullCheck.isNullOrEmpty(actionsAfter)) {
			debug("Get updateInstance batchupdated {} instanceId {} Empty actions oldstatus {} instatus {}  isChargeableStatus(instatus) {}",
					() -> batchupdated, () -> instanceId, () -> oldstatus, () -> instatus, () -> BillingUtils.isChargeableStatus(instatus));
			// Same status and chargeable: the open period is extended to the batch end. Same
			// status and not chargeable: nothing at all is written for this instance.
			if (oldstatus.equals(instatus)) {
				if (BillingUtils.isChargeableStatus(instatus)) {
					addNewOrMergeInstances(writes, logwrites, currentTimeMillis, instance, instanceId, newVal, instatus,
							findOldLastLogEntry, batchupdated,cloudData);
				}
			} else {
				if (logger.isInfoEnabled())
					logger.info("Status changes for Instance {} ", instanceId);
				updateInstance(writes, instanceId, newVal);
			}
		} else {
			mergeAndSplitExistingInstances(writes, logwrites, currentTimeMillis, instance, instanceId, newVal, dbVal, tenantId,
					instatus, findOldLastLogEntry, batchupdated, actionsAfter,cloudData);
		}
	}

	/**
	 * InstanceRangeWalker splits the time since batchupdated into ranges. The first range
	 * continues the latest log entry through updateInstanceLog, unless it is a resize or rebuild,
	 * in which case it opens a new entry with the range's own flavor and image. Every later range
	 * is inserted as its own entry. The instance document is replaced at the end even when the
	 * walker returns nothing.
	 */
	void mergeAndSplitExistingInstances(final DbWriter writes, final DbWriter logwrites,
			final long currentTimeMillis, final Instance instance, final String instanceId,
			final Map<String, Object> newVal, final Map<String, Object> dbVal, final String tenantId, final String instatus,
			final Document findOldLastLogEntry, final Long batchupdated, final List<Map<String, Object>> actionsAfter, final CloudData cloudData) {
		List<InstanceRange> newInstanceRanges = (new InstanceRangeWalker()).get(instatus, instance, newVal, dbVal, batchupdated,
				actionsAfter, defaultRange);
		if (!NullCheck.isNullOrEmpty(newInstanceRanges)) {
			// remove(0) takes the first range off the walker's list, so the loop below sees only
			// the later ones.
			InstanceRange newInstanceRange = newInstanceRanges.remove(0);
			// A resize or rebuild carries its own flavorid and imageid, which the old entry does
			// not share, so the period is written as a new entry rather than merged into the old
			// one.
			if (newInstanceRange.isResizeOrRebuild()) {
				final String flavorId = (String) newInstanceRange.getInfo().get("flavorid");
				final String imageId = (String) newInstanceRange.getInfo().get("imageid");
				addInstanceLogs(logwrites, instanceId, instance.getName(), instatus, currentTimeMillis, imageId, flavorId,
						newInstanceRange, tenantId,cloudData);
			} else {
				List<Map<String, Object>> dbbillableRanges = (List<Map<String, Object>>) findOldLastLogEntry
						.get("actions");
				updateInstanceLog(logwrites, currentTimeMillis, instanceId, instance.getName(), instatus, newInstanceRange,
						findOldLastLogEntry, dbbillableRanges,cloudData);
			}
			while (!newInstanceRanges.isEmpty()) {
				newInstanceRange = newInstanceRanges.remove(0);
				final String flavorId = (String) newInstanceRange.getInfo().get("flavorid");
				final String imageId = (String) newInstanceRange.getInfo().get("imageid");
				addInstanceLogs(logwrites, instanceId, instance.getName(), instatus, currentTimeMillis, imageId, flavorId,
						newInstanceRange, tenantId,cloudData);
			}
		} else {
			if (logger.isInfoEnabled())
				logger.info("Unabe to get newInstanceRanges instanceId {} batchupdated {} actionsAfter {} ", instanceId, batchupdated, BillingUtils.toJson(actionsAfter));
		}
		// The stored instance document is replaced in every case, so a status or attribute change
		// is saved even when no log range could be built.
		updateInstance(writes, instanceId, newVal);
	}

	/**
	 * Replaces the whole stored instance document keyed by its id, inserting it if missing, with
	 * "_id" set before newVal's fields are copied in.
	 */
	void updateInstance(final DbWriter writes, final String instanceId, final Map<String, Object> newVal) {
		final Document document = new Document();
		document.put("_id", instanceId);
		document.putAll(newVal);
		writes.add(new ReplaceOneModel<Document>(new Document("_id", instanceId), document, BillingUtils.REPLACE_OR_INSERT));

		if (logger.isInfoEnabled())
			logger.info("Updating instance {}", newVal);
	}

	/**
	 * Extends billing for an instance whose status and actions are unchanged, using one range from
	 * the last batchupdated to this batch's end. Example: batchupdated 1000 and endTime 4600 give
	 * a single range 1000..4600 with the current status. An entry with no stored actions gets that
	 * range and a new batchupdated set directly; otherwise the range is merged with the stored
	 * ones.
	 */
	void addNewOrMergeInstances(final DbWriter writes, final DbWriter logwrites, final long currentTimeMillis,
			final Instance instance, final String instanceId, final Map<String, Object> newVal, final String instatus,
			final Document findOldLastLogEntry, final Long batchupdated, final CloudData cloudData) {
		final List<Map<String, Object>> dbbillableRanges = (List<Map<String, Object>>) findOldLastLogEntry.get("actions");
		final List<ActionRange> newActionRanges = new ArrayList<ActionRange>(1);
		final Range range = new Range(batchupdated, defaultRange.endTime);
		newActionRanges.add(new ActionRange(range, instatus));
		if (NullCheck.isNullOrEmpty(dbbillableRanges)) {
			final Document update = new Document("$set", new Document("batchupdated", currentTimeMillis)
					.append("actions", new InstanceRange(newVal, instanceId, newActionRanges).toJsonRange()));
			final Object id = findOldLastLogEntry.get("_id");
			logwrites.add(new UpdateOneModel<Document>(new Document("_id", id), update));
			debug("Updating new instances log id {} Document {}", () -> id, () -> update);
		} else {
			InstanceRange newInstanceRange = new InstanceRange(newVal, instanceId, newActionRanges);
			debug("addNewOrMergeInstances batchupdated {} instanceId {} Merge {} to old", () -> batchupdated,
					() -> instanceId, () -> newInstanceRange);
			updateInstanceLog(logwrites, currentTimeMillis, instanceId, instance.getName(), instatus, newInstanceRange,
					findOldLastLogEntry, dbbillableRanges,cloudData);
		}
		// Only batchupdated changes on the instance document, since nothing else about the
		// instance differs from the stored record.
		final Document update = new Document("$set", new Document("batchupdated", currentTimeMillis));
		writes.add(new UpdateOneModel<Document>(new Document("_id", instanceId), update));

		if (logger.isInfoEnabled())
			logger.info("Updating instance {}", newVal);
	}

	/**
	 * Rewrites the latest log entry under its existing _id with the merged ranges. tenantid and
	 * flavorid come from the old entry, and imageid comes from the old entry or, when that is
	 * empty, from instanceFromVolume. starttime comes from the merged range and batchupdated
	 * becomes this batch's time.
	 */
	void updateInstanceLog(DbWriter logwrites, long currentTimeMillis, String instanceId, String instanceName,
			String instatus, InstanceRange newInstanceRange, Document findOldLastLogEntry,
			List<Map<String, Object>> dbbillableRanges, CloudData cloudData) {
		// A null range leaves the stored entry untouched and writes nothing.
		if (newInstanceRange == null) {
			if (logger.isInfoEnabled())
				logger.info("Updating Merge/Add instanceId {} ignored findOldLastLogEntry {} dbbillableRanges {}",
						instanceId, findOldLastLogEntry, dbbillableRanges);
			return;
		}
		// Stored ranges are added into the new range before merge(), so the rewritten entry holds
		// both the old and the new periods. An entry seeded by resetBillableHours has none.
		if (dbbillableRanges != null)
			dbbillableRanges.forEach(m -> {
				newInstanceRange.add(new ActionRange(m));
			});

		// The rewritten entry's actions and starttime are both taken from the range after merge().
		newInstanceRange.merge();

		final String tenantId = (String) findOldLastLogEntry.get("tenantid");
		String flavorId = (String) findOldLastLogEntry.get("flavorid");
		String imageId = (String) findOldLastLogEntry.get("imageid");
		// Falls back to the image of the volume the instance was launched from.
		if (NullCheck.isNullOrEmpty(imageId)) {
			imageId = cloudData.instanceFromVolume.get(instanceId);
		}
		
		final Document usageDoc = new Document();
		usageDoc.put("batchupdated", currentTimeMillis);
		usageDoc.put("starttime", newInstanceRange.getStartTime());
		usageDoc.put("id", instanceId);
		usageDoc.put("name", instanceName);
		usageDoc.put("tenantid", tenantId);
		usageDoc.put("imageid", imageId);
		usageDoc.put("flavorid", flavorId);
		// Stores the literal text "null" when no status is known, so every entry has a status
		// field.
		if (instatus != null)
			usageDoc.put("status", instatus);
		else
			usageDoc.put("status", "null");

		if (newInstanceRange != null)
			usageDoc.put("actions", newInstanceRange.toJsonRange());
		Object id = findOldLastLogEntry.get("_id");

		// Replacing under the old _id keeps one entry per continuous period instead of adding an
		// entry each batch; the insert option covers an entry that has been removed since it was
		// read.
		logwrites.add(new ReplaceOneModel<Document>(new Document("_id", id), usageDoc, BillingUtils.REPLACE_OR_INSERT));
		debug("Updating Merge/Add instances log id {} Document {}", () -> id, () -> usageDoc);
	}

	/**
	 * Inserts the new instance document keyed by its id and then its first log entry.
	 */
	void addNewInstance(final DbWriter writes, final DbWriter logwrites, final long currentTimeMillis, final Instance instance,
			final String instanceId, final Map<String, Object> newVal, final CloudData cloudData) {

		final Document document = new Document(newVal);
		document.put("_id", instanceId);
		writes.add(new InsertOneModel<Document>(document));

		if (logger.isInfoEnabled())
			logger.info("Inserting instance {}", newVal);

		addInstanceLogs(logwrites, currentTimeMillis, instance, instanceId, newVal,cloudData);
	}

	/**
	 * Walks every action of the instance from the start of the default range without a stored
	 * record, then writes only the last range the walker returns. Example: a walk producing three
	 * ranges saves only the third. If the walk produces no ranges, nothing is written.
	 */
	void addInstanceLogs(final DbWriter logwrites, final long currentTimeMillis, final Instance instance,
			final String instanceId, final Map<String, Object> newVal, CloudData cloudData) {

		final String instatus = instance.getStatus();
		final List<InstanceRange> instanceRanges = (new InstanceRangeWalker()).get(instatus, instance, newVal, null,
				defaultRange.startTime, instance.getActions(), defaultRange);
		if (!NullCheck.isNullOrEmpty(instanceRanges)) {
			InstanceRange lastKnownNewRange = instanceRanges.get((instanceRanges.size() - 1));
			addInstanceLogs(logwrites, instanceId, instance.getName(), instatus, currentTimeMillis,
					instance.getImageId(), instance.getFlavorId(), lastKnownNewRange, instance.getTenantId(),cloudData);
		}
	}

	/**
	 * Builds and inserts a new log entry. The volume image fallback applies only when cloudData is
	 * given, and resetBillableHours passes null. imageid and flavorid are left out when null.
	 * Without a range, the entry gets starttime = time and no actions field, which is how
	 * resetBillableHours seeds next month's entries.
	 */
	void addInstanceLogs(final DbWriter logwrites, final String instanceId, final String instanceName, final String instatus,
			final long time, String imageId, final String flavorId, final InstanceRange instanceRange,
			final String tenantId, CloudData cloudData) {

		final Document usageDoc = new Document();
		if (NullCheck.isNullOrEmpty(imageId) && cloudData != null) {
			imageId = cloudData.instanceFromVolume.get(instanceId);
		}
		usageDoc.put("batchupdated", time);
		usageDoc.put("id", instanceId);
		usageDoc.put("name", instanceName);
		usageDoc.put("tenantid", tenantId);
		if (imageId != null)
			usageDoc.put("imageid", imageId);
		if (flavorId != null)
			usageDoc.put("flavorid", flavorId);

		if (instatus != null)
			usageDoc.put("status", instatus);
		else
			usageDoc.put("status", "null");

		if (instanceRange != null) {
			usageDoc.put("actions", instanceRange.toJsonRange());
			usageDoc.put("starttime", instanceRange.getStartTime());
		} else {
			usageDoc.put("starttime", time);
		}
		logwrites.add(new InsertOneModel<Document>(usageDoc));
		if (logger.isInfoEnabled())
			logger.info("Inserting instance log {}", usageDoc);
	}

	/**
	 * Ensures the lookup indexes, loads the stored volumes of this cloud and diffs the fetched
	 * volumes against them through a session-bound writer.
	 */
	void pushVolumes(final Configuration configuration, final String cloud, CloudData cloudData, ClientSession session) {
		final MongoCollection<Document> volumesCollection = mongoDb.getCollection("volumes");
		volumesCollection.createIndex(new Document("cloud", 1), new IndexOptions().unique(false));
		volumesCollection.createIndex(new Document("tenantid", 1), new IndexOptions().unique(false));
		final Map<String, Map<String, Object>> available = fetchAllResourcesOnCloud(cloud, volumesCollection);
		try (final DbWriter writes = new DbWriter("Volumes", volumesCollection, logger, configuration.getDbName());) {
			writes.setSession(session);
			pushVolumes(cloudData, available, writes);
		}
	}

	/**
	 * Skips a volume when BillingUtils.compare reports it unchanged, replaces the whole document
	 * when it changed and inserts it when unknown. Stored volumes that were not fetched are not
	 * touched here; they are marked deleted only through the tenant diff.
	 */
	void pushVolumes(CloudData cloudData, final Map<String, Map<String, Object>> available, final DbWriter writes) {
		cloudData.volumesMap.forEach((id, newVal) -> {
			Map<String, Object> dbVal = available.get(id);
			if (dbVal != null) {
				if (!BillingUtils.compare(newVal, dbVal)) {
					final Document document = new Document();
					document.put("_id", id);
					document.putAll(newVal);
					writes.add(new ReplaceOneModel<Document>(new Document("_id", id), document, BillingUtils.REPLACE_OR_INSERT));

					if (logger.isInfoEnabled())
						logger.info("Updating volume {}", newVal);
				}
			} else {
				final Document document = new Document();
				document.putAll(newVal);
				document.put("_id", id);
				writes.add(new InsertOneModel<Document>(document));
				if (logger.isInfoEnabled())
					logger.info("Inserting volume {}", newVal);
			}
		});
	}

	/**
	 * Loads the documents of the given collection whose cloud field equals this cloud; the count
	 * passed to fetchAll is for the whole collection.
	 */
	Map<String, Map<String, Object>> fetchAllResourcesOnCloud(final String cloud,
			final MongoCollection<Document> collection) {
		return BillingUtils.fetchAll(
				collection.find(new Document("cloud", new Document("$eq", cloud))).iterator(),
				collection.countDocuments());
	}

	/**
	 * The tenant count is taken before any write and later lets markAllDeletedTenants skip an
	 * empty collection.
	 */
	void pushTenants(final Configuration configuration, final String cloud, CloudData cloudData, ClientSession session) {
		final MongoCollection<Document> tenantsCollection = mongoDb.getCollection("tenants");
		tenantsCollection.createIndex(new Document("cloud", 1), new IndexOptions().unique(false));

		long count = tenantsCollection.countDocuments();
		try (final DbWriter writes = new DbWriter("Tenants", tenantsCollection, logger, configuration.getDbName());) {
			writes.setSession(session);
			pushTenants(configuration, cloud, tenantsCollection, count,
					fetchAllTenantsOnCloud(cloud, tenantsCollection, count), cloudData.tenantsMap, writes,cloudData);
		}
	}

	/**
	 * For each fetched tenant whose stored ACTIVE record differs, the volume and instance ids that
	 * are stored but no longer fetched are marked deleted, and the record is replaced by the
	 * stored fields with the fetched instance and volume lists. Unknown tenants are inserted.
	 * Stored tenants that were not fetched are handled afterwards by markAllDeletedTenants.
	 */
	void pushTenants(final Configuration configuration, final String cloud,
			final MongoCollection<Document> tenantsCollection, final long count,
			final Map<String, Map<String, Object>> available, final Map<String, Tenant> tenantsMap,
			final DbWriter writes, CloudData cloudData) {
		tenantsMap.forEach((id, tenant) -> {
			Map<String, Object> dbVal = available.get(id);
			Map<String, Object> newVal = tenant.toMap();
			if (dbVal != null) {
				if (!BillingUtils.compare(newVal, dbVal)) {
					List<String> deletedVolumes = getDeletedResources(newVal, dbVal, "volumes");
					if (!NullCheck.isNullOrEmpty(deletedVolumes)) {
						// updateDeletedResources builds its own writers and does not set this
						// writer's session on them.
						updateDeletedResources(deletedVolumes, configuration, mongoDb, cloud, "volumes",cloudData);
					}
					List<String> deletedInstances = getDeletedResources(newVal, dbVal, "instances");
					if (!NullCheck.isNullOrEmpty(deletedInstances)) {
						updateDeletedResources(deletedInstances, configuration, mongoDb, cloud, "instances",cloudData);
					}
					final Document filter = new Document();
					filter.put("_id", id);

					final Document document = new Document();
					document.put("_id", id);
					// merge keeps every stored tenant field and replaces only the instances and
					// volumes lists, so other fetched fields never overwrite stored ones.
					merge(tenant, dbVal, document);
					writes.add(new ReplaceOneModel<Document>(filter, document, BillingUtils.REPLACE_OR_INSERT));

					if (logger.isInfoEnabled())
						logger.info("Updating tenant new {} old {}", newVal, dbVal);
				}

			} else {
				final Document document = new Document();
				document.putAll(tenant.toMap());
				document.put("_id", id);
				writes.add(new InsertOneModel<Document>(document));
				if (logger.isInfoEnabled())
					logger.info("Inserting tenant {}", newVal);
			}
		});
		markAllDeletedTenants(configuration, tenantsCollection, count, available, writes,cloudData);
	}

	/**
	 * Only ACTIVE tenants of this cloud are compared, so a tenant already marked DELETED is
	 * neither diffed nor marked again.
	 */
	Map<String, Map<String, Object>> fetchAllTenantsOnCloud(final String cloud,
			final MongoCollection<Document> tenantsCollection, final long count) {
		final Document allactivetenants = new Document();
		allactivetenants.put("status", new Document("$eq", "ACTIVE"));
		allactivetenants.put("cloud", new Document("$eq", cloud));
		return BillingUtils.fetchAll(tenantsCollection.find(allactivetenants).iterator(), count);
	}

	/**
	 * Runs only when neither a tenant filter nor a user filter is set, since only then does the
	 * fetch cover the whole cloud and a missing tenant really means deletion. Example: stored {a,
	 * b, c} and fetched {a, c} marks b. With a zero count nothing is done. The writer is flushed
	 * explicitly once any tenant was marked.
	 */
	void markAllDeletedTenants(final Configuration configuration, final MongoCollection<Document> tenantsCollection,
			final long count, final Map<String, Map<String, Object>> available, final DbWriter writes, CloudData cloudData) {
		if (count > 0 && (NullCheck.isNullOrEmpty(BillingUtils.getTenantFilters()))
				&& (NullCheck.isNullOrEmpty(BillingUtils.getUsers()))) {
			final List<String> alltobeUpdatedInDB = new ArrayList<String>(available.keySet());
			alltobeUpdatedInDB.removeAll(cloudData.tenantsMap.keySet());
			if (!NullCheck.isNullOrEmpty(alltobeUpdatedInDB)) {
				for (final String deletedId : alltobeUpdatedInDB) {
					markADeletedTenant(configuration, deletedId, writes, tenantsCollection, available,cloudData);
				}
				writes.write();
			}
		}
	}

	/**
	 * Skips a tenant that is not stored or whose stored cloud is in error. Otherwise it upserts
	 * status DELETED with the batch time and marks every instance and volume still listed on the
	 * stored tenant as deleted.
	 */
	void markADeletedTenant(final Configuration configuration, final String tenantId, final DbWriter writes,
			final MongoCollection<Document> tenantsCollection, final Map<String, Map<String, Object>> available, CloudData cloudData) {
		Map<String, Object> tenant = available.get(tenantId);
		if (tenant != null && !cloudInError.contains(tenant.get("cloud"))) {
			writes.add(new UpdateOneModel<Document>(new Document("_id", tenantId), 
					new Document("$set",
					new Document("status", DELETED_STATUS).append("deletedbybatchat", defaultRange.endTime)),BillingUtils.UPDATE_OR_INSERT));
			updateDeletedResources((Collection<String>) tenant.get("instances"), configuration, this.mongoDb,
					(String) tenant.get("cloud"), "instances", cloudData);
			updateDeletedResources((Collection<String>) tenant.get("volumes"), configuration, this.mongoDb,
					(String) tenant.get("cloud"), "volumes", cloudData);
			debug("Mark as Deleted tenantId {}", () -> tenantId);
		}
	}

	/**
	 * token names both the collection and the resource kind ("instances" or "volumes"). It returns
	 * early on an empty id list or an empty collection. A volume is marked deleted by upsert with
	 * no further check. An instance is marked only if its document exists and it has a log entry
	 * this month, and that entry is closed first.
	 */
	void updateDeletedResources(final Collection<String> deletedResourceIds, final Configuration configuration,
			final MongoDatabase mongoDb, final String cloud, final String token, CloudData cloudData) {
		if (NullCheck.isNullOrEmpty(deletedResourceIds))
			return;
		MongoCollection<Document> resourcesCollection = mongoDb.getCollection(token);
		long count = resourcesCollection.countDocuments();
		if (count == 0)
			return;
		MongoCollection<Document> instanceLogsCollection = null;
		Map<String, Map<String, Object>> instances = null;
		DbWriter logwrites = null;
		if ("instances".equals(token)) {
			instanceLogsCollection = mongoDb.getCollection(instancesLogsCollectionName);
			Document filter = new Document("_id", new Document("$in", deletedResourceIds));
			// Loads only the instance documents named in the id list, so the lookup below finds
			// each one by id.
			instances = BillingUtils.fetchAll(resourcesCollection.find(filter).iterator(), 1);
			logwrites = new DbWriter("InstanceLogs", instanceLogsCollection, logger, configuration.getDbName());
			// removeAll changes the caller's collection itself. It drops ACTIVE servers whose
			// action query failed, so they are not closed out on missing data.
			if (cloudData != null)
				deletedResourceIds.removeAll(cloudData.errorServers);

		}
		try (final DbWriter writes = new DbWriter(token, resourcesCollection, logger, configuration.getDbName());) {
			final long currentTimeMillis = defaultRange.endTime;
			final Map<String, Map<String, Object>> instances1 = instances;
			final DbWriter logwrites1 = logwrites;
			// Runs only after the error servers were removed above, so those ids never reach the
			// instance branch.
			deletedResourceIds.forEach(resourceId -> {
				if ("instances".equals(token)) {
					Map<String, Object> instance = instances1.get(resourceId);
					if (!NullCheck.isNullOrEmpty(instance)) {
						Document findOldLastLogEntry = lastInstancesLogsEntry(resourceId);
						if (findOldLastLogEntry != null) {
							markAsDeletedInstancesLogs(cloud, logwrites1, currentTimeMillis, findOldLastLogEntry);
							Document update = new Document("$set",
									new Document("status", DELETED_STATUS).append("deletedbybatchat", currentTimeMillis));
							writes.add(new UpdateOneModel<Document>(new Document("_id", resourceId), update, BillingUtils.UPDATE_OR_INSERT));
						}
					}
				} else {
					final Document update = new Document("$set",
							new Document("status", DELETED_STATUS).append("deletedbybatchat", currentTimeMillis));
					writes.add(new UpdateOneModel<Document>(new Document("_id", resourceId), update,BillingUtils.UPDATE_OR_INSERT));
				}
			});
		} finally {
			if (logwrites != null)
				logwrites.close();
		}
	}

	/**
	 * A mutable holder so the forEach lambda below can sum durations, since a local captured by a
	 * lambda must be effectively final.
	 */
	static class Duration {
		long d = 0;

		void add(long l) {
			this.d += l;
		}
	}

	/**
	 * Closes an instance's latest log entry. Without actions, only batchupdated moves to the batch
	 * time. Otherwise the last range is cut off at the batch time with end action "deleted". The
	 * entry gets the status DELETED, the rewritten ranges and a billablehrs total over all its
	 * ranges.
	 */
	void markAsDeletedInstancesLogs(final String cloud, final DbWriter logwrites, final long currentTimeMillis,
			final Document findOldLastLogEntry) {
		final List<Map<String, Object>> inbillableRanges = (List<Map<String, Object>>) findOldLastLogEntry
				.get("actions");
		if (NullCheck.isNullOrEmpty(inbillableRanges)) {
			Document update = new Document("$set", new Document("batchupdated", currentTimeMillis));
			logwrites.add(new UpdateOneModel<Document>(new Document("_id", findOldLastLogEntry.get("_id")), update));
		} else {
			List<ActionRange> actionRanges = new ArrayList<ActionRange>();
			inbillableRanges.forEach(m -> {
				actionRanges.add(new ActionRange(m));
			});

			// The last range keeps its start time and start action; only its end time and end
			// action change.
			ActionRange last = actionRanges.remove(actionRanges.size() - 1);

			ActionRange newLast = new ActionRange(new Range(last.getRange().getStartTime(), currentTimeMillis),
					last.getStartAction(), DELETED_STATUS.toLowerCase());
			actionRanges.add(newLast);

			List<Map<String, Object>> upbillableRanges = new ArrayList<Map<String, Object>>(inbillableRanges.size());

			// Sums the durations of every range, including the closed last one, while converting
			// each range back to a map for storage.
			Duration d = new Duration();
			actionRanges.forEach(ar -> {
				d.add(ar.getRange().getDuration());
				upbillableRanges.add(ar.toMap());
			});
			// billable hours: milliseconds divided by milliseconds per hour
			final Document update = new Document("$set",
					new Document("batchupdated", currentTimeMillis).append("billablehrs", d.d / BillingUtils.ONE_HOUR_IN_MILLISECS)
							.append("status", DELETED_STATUS).append("actions", upbillableRanges));
			debug("Updated Delete instance log {} ", () -> update);

			logwrites.add(new UpdateOneModel<Document>(new Document("_id", findOldLastLogEntry.get("_id")), update));
		}

	}

	/**
	 * Returns the ids stored under token in the old map that are missing from the new one, or null
	 * when the old list is empty. Example: old [v1, v2, v3] and new [v2] give [v1, v3].
	 */
	List<String> getDeletedResources(final Map<String, Object> newMap, final Map<String, Object> oldMap, final String token) {
		Collection<String> newIds = (Collection<String>) newMap.get(token);
		Collection<String> oldIds = (Collection<String>) oldMap.get(token);
		if (NullCheck.isNullOrEmpty(oldIds))
			return null;
		final ArrayList<String> deletedIds = new ArrayList<String>(oldIds);
		deletedIds.removeAll(newIds);
		return deletedIds;
	}

	/**
	 * Mutates dbObj, then copies all of its fields into document.
	 */
	void merge(final Tenant tenant, final Map<String, Object> dbObj, final Document document) {

		// Only these two lists come from the fetched tenant; every other field of the copy keeps
		// its stored value.
		dbObj.put("instances", tenant.getInstances());
		dbObj.put("volumes", tenant.getVolumes());
		document.putAll(dbObj);
	}

	/**
	 * Requests the whole cloud in list-query mode, so projects are fetched through a paginated
	 * query rather than as a single object.
	 */
	void syncAllTenants(final Configuration configuration, final OSClient os, final CloudData cloudData) throws HttpResponseException {
		final String projectUrlf = "";
		final String filterByTid = "";
		final String serversUrlf = "";
		final String filterBySTid = "";
		final String volumesUrlf = "";
		final String filterByVTid = "";
		syncTenants(configuration, os, projectUrlf, filterByTid, serversUrlf, filterBySTid, volumesUrlf, filterByVTid,
				true, cloudData);
	}

	/**
	 * Narrows every fetch to one tenant. Example: for tenant id t1 the project URL gains "/t1",
	 * the server and volume URLs gain "&project_id=t1", and each JSONPath gains a filter on that
	 * id. The project is read as a single object.
	 */
	void syncATenants(final Configuration configuration, final OSClient os, final String tenantId, final CloudData cloudData) throws HttpResponseException {
		final String projectUrlf = "/" + tenantId;
		final String filterByTid = "[?(@.id=='" + tenantId + "')]";

		final String serversUrlf = "&project_id=" + tenantId;
		final String filterBySTid = "[?(@.tenant_id=='" + tenantId + "')]";

		final String volumesUrlf = "&project_id=" + tenantId;
		final String filterByVTid = ".[?(@.tenantid=='" + tenantId + "')]";

		syncTenants(configuration, os, projectUrlf, filterByTid, serversUrlf, filterBySTid, volumesUrlf, filterByVTid,
				false, cloudData);
	}

	/**
	 * Parallel mode runs the project, server and volume fetches as three tasks. When all have
	 * finished with no errors and the cloud is not in error, onFinish links tenants, links
	 * instances to volumes and then waits for the action queries. Sequential mode fetches projects
	 * first, so addServer and addVolume can already attach ids to tenants, and only the volume
	 * linking remains.
	 */
	void syncTenants(final Configuration configuration, final OSClient os, final String projectUrlf,
			final String filterByTid, final String serversUrlf, final String filterBySTid, final String volumesUrlf,
			final String filterByVTid, boolean isListQuery, final CloudData cloudData) throws HttpResponseException {

		if (BillingUtils.MTHREADED_SYC) {
			final List<SyncTask> tasks = new ArrayList<SyncTask>();
			tasks.add(new SyncTask() {

				@Override
				public void run() throws HttpResponseException {
					debug("syncProjects started");
					syncProjects(os, projectUrlf, filterByTid, isListQuery, cloudData);
					debug("syncProjects ended");
				}

				@Override
				public String getName() {
					return os.getCloud() + "ProjectSync";
				}
			});

			tasks.add(new SyncTask() {

				@Override
				public void run() throws HttpResponseException {
					debug("syncInstances started");
					syncInstances(os, serversUrlf, filterBySTid, cloudData);
					debug("syncInstances ended");
				}

				@Override
				public String getName() {
					return os.getCloud() + "InstanceSync";
				}
			});

			tasks.add(new SyncTask() {

				@Override
				public void run() throws HttpResponseException {
					debug("syncVolumes started");
					syncVolumes(os, volumesUrlf, filterByVTid, cloudData);
					debug("syncVolumes ended");
				}

				@Override
				public String getName() {
					return os.getCloud() + "VolumeSync";
				}
			});

			AsyncListener asyncListener = new AsyncListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish(List<Throwable> errors) throws HttpResponseException {
					debug("sync onFinish");
					// Tenants are linked only after all three tasks have finished, because in
					// parallel mode servers and volumes can arrive before their project is stored.
					if (NullCheck.isNullOrEmpty(errors) && !cloudInError.contains(os.getCloud())) {
						linkTenants(cloudData);
						linkInstancestoVolumes(cloudData);
						cloudData.await();
					} else {
						cloudData.abort();
						debug("sync onFinish errors");
						HttpResponseException hre = null;
						// Every error is logged. When several errors are HttpResponseExceptions,
						// the last one in the list is rethrown; otherwise the first error is
						// wrapped in an IllegalStateException.
						for (Throwable t : errors) {
							if (HttpResponseException.class.isAssignableFrom(t.getClass())) {
								hre = (HttpResponseException) t;
							}
							logger.error("Error on Sync", t);
						}
						if (hre != null) {
							throw hre;
						} else {
							throw new IllegalStateException(errors.get(0));
						}
					}
				}
			};
			new SyncTaskExecutor(asyncListener).run(tasks);
			debug("Completed cloud sync {}",() -> os.getCloud());
		} else {
			syncProjects(os, projectUrlf, filterByTid, isListQuery, cloudData);
			syncInstances(os, serversUrlf, filterBySTid, cloudData);
			syncVolumes(os, volumesUrlf, filterByVTid, cloudData);
			linkInstancestoVolumes(cloudData);
		}
	}

	/**
	 * Adds each fetched instance and volume id to its owning tenant; anything whose tenant was not
	 * fetched is skipped.
	 */
	void linkTenants(final CloudData cloudData) {
		Map<String, Tenant> tenantsMap = cloudData.tenantsMap;
		cloudData.instancesMap.forEach((instanceId, instance) -> {
			Tenant tenant = tenantsMap.get(instance.getTenantId());
			if (tenant != null) {
				tenant.addInstanceId(instance.getId());
			}
		});

		cloudData.volumesMap.forEach((volumeId, volume) -> {
			String id = (String) volume.get("id");
			String tenantId = (String) volume.get("tenantid");
			Tenant tenant = tenantsMap.get(tenantId);
			if (tenant != null) {
				tenant.addVolumeId(id);
			}
		});
	}

	/**
	 * For each volume-launched instance, the first attached volume that is known and has a
	 * non-empty imageref supplies its image id. It must run after the volumes are fetched, since
	 * it reads volumesMap.
	 */
	void linkInstancestoVolumes(final CloudData cloudData) {
		final List<Instance> launchedFromVolume = cloudData.launchedFromVolume;
		final Map<String, Map<String, Object>> volumesMap = cloudData.volumesMap;
		final Map<String, String> instanceFromVolume = cloudData.instanceFromVolume;
		launchedFromVolume.forEach(instance -> {
			List<String> osExtendedVolumesAttached = instance.getOsExtendedVolumesAttached();
			boolean found = false;
			for (String vid : osExtendedVolumesAttached) {
				Map<String, Object> volume = volumesMap.get(vid);
				if (volume == null) {
					continue;
				}
				String imageRef = (String) volume.get("imageref");
				if (NullCheck.isNullOrEmpty(imageRef)) {
					continue;
				} else {
					instanceFromVolume.put(instance.getId(), imageRef);
					logger.info("Instance {} launched from volume {} image {}", instance.getId(),
							(String) volume.get("id"), imageRef);
					found = true;
					break;
				}
			}
			if (!found) {
				logger.info("Instance {} launched from volume Unable to find image ref", instance.getId());
			}
		});
	}

	/**
	 * Pages through all of the client's volumes with the given filter, transforms each one with
	 * the batch end time and the volume service's time zone, and stores it. Any failure marks the
	 * cloud in error before rethrowing, which makes pushToDb skip the cloud.
	 */
	void syncVolumes(final OSClient os, final String volumesUrlf, final String filterByVTid, final CloudData cloudData)
			throws HttpResponseException {
		final String url = BillingUtils.CINDER_API_EXT + os.getId() + "/volumes/detail?all_tenants=True" + volumesUrlf;
		final String jPath = BillingUtils.VOLUME_TRANS_JPATH1 + BillingUtils.VOLUME_TRANS_JPATH2 + filterByVTid;
		logger.info("Fetching Volumes on {}", os.getCloud());
		try {
			os.paginatedQuery(url, jPath, (volumeId, volume, client) -> {
				Map<String, Object> transformedVolume = BillingUtils.transformVolume(volume, defaultRange.endTime, os.getCloud(),
						os.getTimeZone("cinder"));
				debug("Volume volumeId {} after transformed {}", () -> volumeId, () -> BillingUtils.prettyJson(transformedVolume));
				addVolume(transformedVolume, cloudData);
			});
		} catch (HttpResponseException e) {
			cloudInError.add(os.getCloud());
			throw e;
		} catch (RuntimeException e) {
			cloudInError.add(os.getCloud());
			throw e;
		}
		logger.info("Fetched {} Volumes on {}", cloudData.volumesMap.size(), os.getCloud());
	}

	/**
	 * JSONPath for a server's action list, built once and reused for every server.
	 */
	final String instanceActionsJPath = BillingUtils.SERVERACTIONS_TRANS_JPATH1
			+ BillingUtils.SERVERACTIONS_TRANS_JPATH2;

	/**
	 * Each server is transformed, stored through addServer and flagged when it has no image id,
	 * and then its action history is queried into the Instance, on this cloud's executor in
	 * parallel mode or inline otherwise. A failed action query is logged and does not stop the
	 * fetch; an ACTIVE server is added to errorServers.
	 */
	void syncInstances(final OSClient os, final String serversUrlf, final String filterBySTid, final CloudData cloudData)
			throws HttpResponseException {
		final String url = BillingUtils.COMPUTE_API_EXT + "servers/detail?all_tenants=True" + serversUrlf;
		final String jPath = BillingUtils.SERVERS_TRANS_JPATH1 + filterBySTid + BillingUtils.SERVERS_TRANS_JPATH2;

		logger.info("Fetching Instants on {}", os.getCloud());
		try {
			os.paginatedQuery(url, jPath, (instanceId, server, client) -> {
				Map<String, Object> transformedServer = BillingUtils.transformInstance(server, defaultRange.endTime, os.getCloud(),
						os.getTimeZone("compute"));
				debug("Servers instanceId {} after transformed {}", () -> instanceId, () -> BillingUtils.prettyJson(transformedServer));
				String actionsurl =  BillingUtils.COMPUTE_API_EXT + "servers/" + instanceId + "/os-instance-actions";
				Instance instance =  addServer(transformedServer, cloudData);
				String imageId = (String) transformedServer.get("imageid");
				if (NullCheck.isNullOrEmpty(imageId)) {
					cloudData.launchedFromVolume.add(instance);
					debug("Instance {} launched from volume", () -> instanceId);
				}
				if (BillingUtils.MTHREADED_SYC) {
					cloudData.execute(() -> {
						try {
							os.queryListJpath(actionsurl, instanceActionsJPath,instance);
						} catch (HttpResponseException e) {
							logger.error("Error syncing Instance " + instanceId + " on " + os.getCloud() + " ::", e);
							String status = (String) transformedServer.get("status");
							if ((status != null) && "ACTIVE".equalsIgnoreCase(status)) {
								cloudData.errorServers.add(instanceId);
							}
						}
					});
				} else {
					try {
						os.queryListJpath(actionsurl, instanceActionsJPath, instance);
					} catch (HttpResponseException e) {
						logger.error("Error syncing Instance " + instanceId + " on " + os.getCloud() + " ::", e);
						String status = (String) server.get("status");
						if ((status != null) && "ACTIVE".equalsIgnoreCase(status)) {
							cloudData.errorServers.add(instanceId);
						}
					}
				}
			});
		} catch (HttpResponseException e) {
			cloudInError.add(os.getCloud());
			throw e;
		} catch (RuntimeException e) {
			cloudInError.add(os.getCloud());
			throw e;
		}
		logger.info("Fetched {} Instants on {}", cloudData.instancesMap.size(), os.getCloud());
	}

	/**
	 * Fetches projects as a paginated list or, for a single tenant, as one object under
	 * "$.project". Only the list path marks the cloud in error on failure. Each project is
	 * transformed and passed to addProject.
	 */
	void syncProjects(final OSClient os, final String projectUrlf, final String filterByTid, boolean isListQuery,
			final CloudData cloudData) throws HttpResponseException {
		final String url = BillingUtils.IDENTITY_API_EXT + "projects" + projectUrlf;
		logger.info("Fetching Tenants on {}", os.getCloud());

		DataReceiver processProjectData = (id, project, client)-> {
			debug("Project before transformed {}", () -> BillingUtils.prettyJson(project));
			Map<String, Object> transformedProject = BillingUtils.transformProject(project, defaultRange.endTime,
					os.getCloud(), os.getTimeZone("identity"));
			debug("Project after transformed {}", () -> BillingUtils.prettyJson(transformedProject));
			addProject(client.getCloud(), transformedProject, cloudData);
		};
		
		if (isListQuery) {
			try {
				os.paginatedQuery(url, BillingUtils.PROJECTS_TRANS_JPATH1 + filterByTid + BillingUtils.PROJECTS_TRANS_JPATH2,
						processProjectData);
			} catch (HttpResponseException e) {
				cloudInError.add(os.getCloud());
				throw e;
			} catch (RuntimeException e) {
				cloudInError.add(os.getCloud());
				throw e;
			}
		} else {
			os.queryObjJpath(url, "$.project" + BillingUtils.PROJECTS_TRANS_JPATH2, processProjectData);
		}
		logger.info("Fetched {} Tenants on {}", cloudData.tenantsMap.size(), os.getCloud());
	}

	/**
	 * With no user filter, the inherited flow runs. Otherwise preSync, syncByUser and postSync run
	 * here, so defaultRange is set before any fetch.
	 */
	@Override
	public void sync(final Configuration configuration) {
		final String[] usersFilter = BillingUtils.getUsers();
		if (usersFilter == null) {
			super.sync(configuration);
		} else {
			preSync(configuration);
			syncByUser(configuration, usersFilter);
			postSync(configuration);
		}
	}

	/**
	 * Runs the user sync first so its users collection is current, loads the filtered users, and
	 * gathers their project ids by cloud. Each configured cloud then runs as a task on the shared
	 * executor or inline. An HttpResponseException from the task run is only logged.
	 */
	void syncByUser(final Configuration configuration, final String[] usersFilter) {
		final UserSync userSynchronizer = UserSync.getInstance();
		userSynchronizer.sync(configuration);
		Document filter = new Document("_id", new Document("$in", Arrays.asList(usersFilter)));
		Map<String, Map<String, Object>> users = BillingUtils.fetchAll(userSynchronizer.usersCollection.find(filter).iterator(),
				usersFilter.length);
		Map<String, Collection<String>> groupByCloud = new HashMap<String, Collection<String>>();
		users.forEach((key, value) -> {
			BillingUtils.getProjectIdsByCloud(value).forEach((cloud, projectIds) -> {
				Collection<String> collection = groupByCloud.get(cloud);
				if (collection == null) {
					// The first user's collection for a cloud is stored as it is, and ids from
					// later users are added into that same collection.
					groupByCloud.put(cloud, projectIds);
				} else {
					collection.addAll(projectIds);
				}
			});

		});

		final List<SyncTask> tasks = new ArrayList<SyncTask>(5);
		groupByCloud.forEach((cloud, projectIds) -> {

			if (configuration.getConfiguredClouds().contains(cloud)) {
				final List<OSClient> osList = configuration.getClient(cloud);
				if (BillingUtils.MTHREADED_SYC) {
					tasks.add(new SyncTask() {

						@Override
						public void run() throws HttpResponseException {
							runSyncByUser(configuration, projectIds, cloud, osList);
						}

						@Override
						public String getName() {
							return cloud + "Sync";
						}

					});
				} else {
					runSyncByUser(configuration, projectIds, cloud, osList);
				}
			}
		});
		if (!tasks.isEmpty()) {
			try {
				exe.run(tasks);
			} catch (HttpResponseException e) {
				logger.error("Error ::", e);
			}
		}
	}

	/**
	 * Uses one fresh CloudData for every client of the cloud and every project id. A failing
	 * tenant fetch is logged and the loop goes on. The data is then pushed, and the CloudData is
	 * cleared whatever happens.
	 */
	void runSyncByUser(final Configuration configuration, final Collection<String> projectIds, final String cloud,
			final List<OSClient> osList) {
		CloudData cloudData = new CloudData(cloud);
		try {
			osList.forEach(os -> {
				projectIds.forEach(tId -> {
					try {
						syncATenants(configuration, os, tId, cloudData);
					} catch (HttpResponseException e) {
						logger.error("Error on syn ", e);
					}
				});
			});
			pushToDb(configuration, cloud, cloudData);
		} finally {
			cloudData.clear();
		}
	}

	/**
	 * With no tenant filter the whole cloud is fetched; otherwise only the filters for this
	 * client's cloud are used. Every Throwable is logged and not rethrown, and the CloudData is
	 * always cleared.
	 */
	@Override
	void sync(final Configuration configuration, final OSClient os) throws HttpResponseException {
		CloudData cloudData = new CloudData(os.getCloud());
		try {
			List<TenantFilter> tenantsFilter = BillingUtils.getTenantFilters();
			if (NullCheck.isNullOrEmpty(tenantsFilter)) {
				syncAllTenants(configuration, os, cloudData);
			} else {
				for (TenantFilter tf : tenantsFilter) {
					if (tf.getCloud().equals(os.getCloud()))
						syncATenants(configuration, os, tf.getId(), cloudData);
				}
			}
			pushToDb(configuration, os.getCloud(), cloudData);
		} catch (Throwable e){
			logger.error("Error on syn ", e);
		} finally {
			cloudData.clear();
		}
	}

	/**
	 * Must run before any sync. Fetching reads defaultRange.endTime and every log read or write
	 * uses the month collection named here.
	 */
	@Override
	void preSync(final Configuration configuration) {
		this.defaultRange = configuration.getDefaultRange();
		this.instancesLogsCollectionName = "instances_logs_" + BillingUtils.getMonthAndYear(defaultRange.endTime);
	}

	/**
	 * The first map stored for a volume id is kept. The tenant link happens here only if the
	 * project is already stored; otherwise linkTenants adds it later.
	 */
	void addVolume(final Map<String, Object> volume, final CloudData cloudData) {
		final String id = (String) volume.get("id");
		if (cloudData.volumesMap.get(id) == null) {
			cloudData.volumesMap.put(id, volume);
		}
		String tenantId = (String) volume.get("tenantid");
		Tenant tenant = getTenant(tenantId, cloudData);
		if (tenant != null) {
			tenant.addVolumeId(id);
		}
	}

	/**
	 * Returns the stored Instance when the id was already seen, so action queries fill one object
	 * per server. The tenant link follows the same rule as in addVolume.
	 */
	Instance addServer(final Map<String, Object> server, final CloudData cloudData) {
		final String id = (String) server.get("id");
		Instance instance = cloudData.instancesMap.get(id);
		if (instance == null) {
			instance = new Instance(server);
			cloudData.instancesMap.put(id, instance);
		}
		Tenant tenant = getTenant(instance.getTenantId(), cloudData);
		if (tenant != null) {
			tenant.addInstanceId(id);
		}
		return instance;
	}

	/**
	 * Returns null for a null CloudData as well as for an unknown id.
	 */
	Tenant getTenant(final String id, final CloudData cloudData) {
		if (cloudData == null)
			return null;
		return cloudData.tenantsMap.get(id);
	}

	/**
	 * Gets or creates the tenant for the project's id; the first project stored for an id wins.
	 */
	Tenant getTenant(final String cloud, final Map<String, Object> project, final CloudData cloudData) {
		final String id = (String) project.get("id");
		Tenant tenant = cloudData.tenantsMap.get(id);
		if (tenant == null) {
			tenant = new Tenant(project, cloud);
			cloudData.tenantsMap.put(id, tenant);
		}
		return tenant;
	}

	/**
	 * Nameless projects and the project named "admin" are never stored as tenants.
	 */
	void addProject(final String cloud, final Map<String, Object> project, final CloudData cloudData) {
		final String name = (String) project.get("name");
		if (!(name == null || name.equals("admin"))) {
			getTenant(cloud, project, cloudData);
		}
	}

	/**
	 * Prepares next month's log collection. It computes the first day of the month after the range
	 * end, drops that month's collection, and seeds an entry without actions, starting at that
	 * day, for each instance stored as ACTIVE, PAUSED or SUSPENDED.
	 */
	void resetBillableHours(final Configuration configuration) {
		if (this.mongoDb == null) {
			this.mongoDb = configuration.getMongoDb();
		}
		MongoCollection<Document> instancesCollection = mongoDb.getCollection("instances");
		final Date currentDate = new Date(configuration.getDefaultRange().endTime);
		// Date.getMonth is zero-based, so adding 2 gives the next month as a 1-based number.
		// Example: a range ending in March gives 2 + 2 = 4 (April), and December gives 11 + 2 =
		// 13, which rolls over to month 1 of the next year.
		int month = currentDate.getMonth() + 2;
		int year = (currentDate.getYear() + 1900);
		if (month > 12) {
			month = 1;
			year = year + 1;
		}
		LocalDateTime actualSyncStartTime = LocalDateTime.of(year, month, 1, 0, 0, 0);
		// The first instant of that month is taken in BillingUtils.DEFAULT_TIME_ZONE and used as
		// both starttime and batchupdated of every seeded entry.
		long startTime = actualSyncStartTime.atZone(BillingUtils.DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();

		String newInstancesLogsCollectionName = "instances_logs_" + BillingUtils.getMonthAndYear(actualSyncStartTime);
		MongoCollection<Document> instancesLogsCollection = mongoDb.getCollection(newInstancesLogsCollectionName);

		// Dropped first so that seeding starts from an empty collection.
		instancesLogsCollection.drop();

		Document activeQuery = new Document("status",
				new Document("$in", Arrays.asList(new String[] { "ACTIVE", "PAUSED", "SUSPENDED" })));

		final Map<String, Map<String, Object>> activeInstances = BillingUtils.fetchAll(instancesCollection.find(activeQuery).iterator(), 1);

		try (final DbWriter logwrites = new DbWriter(newInstancesLogsCollectionName, instancesLogsCollection, logger, configuration.getDbName());) {
			activeInstances.forEach((key,value) ->{
				String instanceId = (String) value.get("id");
				Map<String, Map<String, Object>> logEntries = BillingUtils.fetchAll(instancesLogsCollection.find(new Document("id", instanceId)).iterator(), 1);
				// An entry is seeded only when none exists yet for that instance id in the new
				// collection.
				if (NullCheck.isNullOrEmpty(logEntries)) {
					final String instanceName = (String) value.get("name");
					final String tenantId = (String) value.get("tenantid");
					final String instatus = (String) value.get("status");
					final String imageId = (String) value.get("imageid");
					final String flavorId = (String) value.get("flavorid");
					addInstanceLogs(logwrites, instanceId, instanceName, instatus, startTime, imageId, flavorId, null,
							tenantId,null);
				
				}
			});
		}
	}

	/**
	 * Logs through BillingUtils.debug with this class's logger, passing arguments as suppliers
	 * rather than values.
	 */
	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}

}

/*
 * Entry point of the batch job: the first argument picks a BatchOperation, a Configuration is
 * built for the current month's default range, and that operation's synchronizers run against it.
 * Composite synchronizers group the single syncs: images and flavors run as tasks of a
 * SyncTaskExecutor, tenants follow them, and users run as a task beside that whole group. An
 * operation first runs the synchronizers of the operations it depends on, then its own. The
 * Configuration is closed and the elapsed time logged whether the run succeeds or throws.
 */
package com.vallelia.jaws.billing;

import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.sync.Biller;
import com.vallelia.jaws.billing.sync.Emailer;
import com.vallelia.jaws.billing.sync.EndOfMonth;
import com.vallelia.jaws.billing.sync.Exporter;
import com.vallelia.jaws.billing.sync.FlavorSync;
import com.vallelia.jaws.billing.sync.HelpMessage;
import com.vallelia.jaws.billing.sync.ImageSync;
import com.vallelia.jaws.billing.sync.Importer;
import com.vallelia.jaws.billing.sync.ObjStrUsage;
import com.vallelia.jaws.billing.sync.PriceSync;
import com.vallelia.jaws.billing.sync.Synchronizer;
import com.vallelia.jaws.billing.sync.TenantSync;
import com.vallelia.jaws.billing.sync.UserSync;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.SyncTask;
import com.vallelia.jaws.billing.utils.SyncTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.NullCheck;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {

	static final Logger logger = LoggerFactory.getLogger(Main.class);
	
	/**
	 * Hands two tasks to one SyncTaskExecutor: the user sync and the full image, flavor and tenant
	 * chain. An HttpResponseException from the executor is logged here and not rethrown, so
	 * callers such as BatchOperation.process see no failure from it.
	 */
	static final Synchronizer USERS_AND_TENANTS = new Synchronizer() {
		@Override
		public void sync(Configuration configuration) {
			List<SyncTask> tasks = new ArrayList<>();
			tasks.add(new SyncTask() {
				@Override
				public void run() throws HttpResponseException {
					UserSync.getInstance().sync(configuration);
				}
				@Override
				public String getName() {
					return "UserSync";
				}
			});
			tasks.add(new SyncTask() {
				@Override
				public void run() throws HttpResponseException {
					// Despite the task name, this runs image and flavor sync first and then tenant
					// sync.
					IMGS_AND_FLVRS_AND_TENANTS.sync(configuration);
				}
				@Override
				public String getName() {
					return "TenantSync";
				}
			});
			
			try {
				new SyncTaskExecutor(BillingUtils.ASYNC_LISTENER).run(tasks);
			} catch (HttpResponseException e) {
				logger.error("Error ", e);
			}
		}
	};
	
	/**
	 * Each task builds a fresh FlavorSync or ImageSync, separate from the objects held by the
	 * Flavors and Images constants.
	 */
	static final Synchronizer IMGS_AND_FLVRS = new Synchronizer() {
		@Override
		public void sync(Configuration configuration) {
			List<SyncTask> tasks = new ArrayList<>();
			tasks.add(new SyncTask() {
				@Override
				public void run() throws HttpResponseException {
					new FlavorSync().sync(configuration);
				}
				@Override
				public String getName() {
					return "FlavorSync";
				}
			});
			tasks.add(new SyncTask() {
				@Override
				public void run() throws HttpResponseException {
					new ImageSync().sync(configuration);
				}
				@Override
				public String getName() {
					return "ImageSync";
				}
			});

			try {
				new SyncTaskExecutor(BillingUtils.ASYNC_LISTENER).run(tasks);
			} catch (HttpResponseException e) {
				logger.error("Error ", e);
			}
		}
	};
	
	/**
	 * TenantSync is called only after IMGS_AND_FLVRS.sync has returned; an HttpResponseException
	 * from the image and flavor executor is already logged inside it, so tenant sync still runs in
	 * that case.
	 */
	static final Synchronizer IMGS_AND_FLVRS_AND_TENANTS = new Synchronizer() {
		@Override
		public void sync(Configuration configuration) {
			IMGS_AND_FLVRS.sync(configuration);
			TenantSync.getInstance().sync(configuration);
		}
	};
	
	/**
	 * Each constant builds its synchronizer when the enum is first used, so every listed sync
	 * object is created even when another operation is chosen. The composite constants read Main's
	 * static fields, which are already set because Main is initialized before main runs.
	 */
	enum BatchOperation {		
		Price(new PriceSync()),
		Flavors(new FlavorSync()),
		Images(new ImageSync()),
		ImagesAndFlavors(IMGS_AND_FLVRS),
		Users(UserSync.getInstance()),
		Tenants(IMGS_AND_FLVRS_AND_TENANTS),
		UsersAndTenants(USERS_AND_TENANTS),			
		/**
		 * Billing runs UsersAndTenants before its Biller, TenantsAndBilling runs Tenants (images,
		 * flavors, then tenants) first, and BillingOnly runs its Biller alone; each of the three
		 * holds its own Biller.
		 */
		Billing(new Biller(),new BatchOperation[] {UsersAndTenants}),
		TenantsAndBilling(new Biller(),new BatchOperation[] {Tenants}),
		BillingOnly(new Biller()),		
		Email(new Emailer()),
		Export(new Exporter()), Import(new Importer()),		
		Help(new HelpMessage()), EOM(new EndOfMonth()), OBJSTR(new ObjStrUsage());
		
		final Synchronizer sync;
		final BatchOperation[] dependsOn;
		
		/**
		 * Picks the operation from the first argument by case-insensitive name, e.g. "eom" gives
		 * EOM and "tenants" gives Tenants. A null or empty array, or a name matching no constant,
		 * falls back to Billing.
		 */
		static BatchOperation get(String[] args) {
			if(NullCheck.isNullOrEmpty(args))
				return Billing;
			if(args.length >= 1) {
				for(BatchOperation bo : BatchOperation.values()) {
					if(bo.name().equalsIgnoreCase(args[0]))
						return bo;
				}
			}
			return Billing;
		}

		/**
		 * Leaves sync null, in which case process only logs the name of each configured cloud.
		 */
		BatchOperation(){
			this(null);
		}
		
		BatchOperation(Synchronizer sync){
			this(sync,null);
		}
		
		BatchOperation(Synchronizer sync, BatchOperation[] dependsOn){
			this.sync = sync;
			this.dependsOn = dependsOn;
		}
		
		void process(Configuration configuration) {
			if(this.dependsOn != null) {
				for(BatchOperation bo : this.dependsOn) {
					// Calls the dependency's synchronizer directly rather than its process, so a
					// dependency's own dependsOn list is not followed.
					bo.sync.sync(configuration);
				}
			}
			if(this.sync != null)
				this.sync.sync(configuration);
			else {
				for(Map.Entry<String, Object> e : configuration.getClouds().entrySet()) {
					logger.info("Process on cloud {}", e.getKey());
				}
			}
		}
	
		
	}
	
	public static void main(String[] args) {
		BillingUtils.setARGS(args);
		final long currentEpoch = BillingUtils.getCurrentEpoch();
		final BatchOperation batchOperation = BatchOperation.get(args);
		// Range for the current month, computed relative to currentEpoch; its bounds are logged
		// and passed into the Configuration.
		final Range defaultRange = BillingUtils.getDefaultRange(BillingUtils.getCurrentMonth(),currentEpoch);
		logger.info("JAWS {} Batch job started! processing for date from {} to {}", batchOperation.name(), BillingUtils.format(defaultRange.startTime)+"("+defaultRange.startTime+")", BillingUtils.format(defaultRange.endTime)+"("+defaultRange.endTime+")");
		// Built outside the try, so an error while loading the property files is neither logged by
		// the catch below nor followed by close.
		final Configuration configuration = new Configuration(defaultRange,currentEpoch);
		try {
			batchOperation.process(configuration);
		}catch(Throwable e) {
			logger.error("Error in Batch ::", e);
			return;
		}finally {
			// Closes the Mongo client only if one was opened; the logged total time is the
			// difference of two getCurrentEpoch readings.
			configuration.close();
			logger.info("JAWS {} Batch job ended! for date from {} to {} total Time taken {}", batchOperation.name(), BillingUtils.format(defaultRange.startTime), BillingUtils.format(defaultRange.endTime), BillingUtils.getCurrentEpoch() - currentEpoch);
		}
	}
}

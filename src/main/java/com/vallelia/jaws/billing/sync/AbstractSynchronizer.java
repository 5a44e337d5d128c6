/*
 * Gives a one-time sync across every configured cloud: preSync, then the per-client sync hook for
 * each client of each cloud, then postSync. A global flag decides whether clouds run as named
 * tasks handed to the executor or one after another. A failure in any client adds its cloud to a
 * set that all subclasses share. Later runSync calls skip that cloud while it stays in the set.
 */
package com.vallelia.jaws.billing.sync;

import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.SyncTask;
import com.vallelia.jaws.billing.utils.SyncTaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractSynchronizer implements Synchronizer {
  /**
   * Static, so a cloud marked by one synchronizer is also skipped by every other one; nothing here
   * removes entries.
   */
  static final Set<String> cloudInError = Collections.synchronizedSet(new HashSet<String>(5));
  static final Logger logger = LoggerFactory.getLogger(AbstractSynchronizer.class);
  boolean syncFlag = false;
  final SyncTaskExecutor exe = new SyncTaskExecutor(BillingUtils.ASYNC_LISTENER);
  @Override
  public synchronized void sync(final Configuration configuration) {
    // Runs once per instance: the flag is never cleared here, so later calls wait for the one
    // under way and then return.
    if (syncFlag) {
      return;
    }
    syncFlag = true;
    preSync(configuration);
    Collection<String> configuredClouds = configuration.getConfiguredClouds();
    if (BillingUtils.MTHREADED_SYC) {
      List<SyncTask> tasks = new ArrayList<SyncTask>(configuredClouds.size());
      configuredClouds.forEach(cloud -> {
        List<OSClient> client = configuration.getClient(cloud);
        tasks.add(new SyncTask() {
          @Override
          public void run() throws HttpResponseException {
            runSync(configuration, cloud, client);
          }

          @Override
          public String getName() {
            return cloud + "Sync";
          }});
      });
      // Exceptions from the executor are only logged, and postSync still runs.
      try {
        exe.run(tasks);
      } catch (HttpResponseException e) {
        logger.error("Error ::",e);
      }
    } else {
      configuredClouds.forEach(cloud -> {
        runSync(configuration, cloud, configuration.getClient(cloud));
      });
    }
    postSync(configuration);
  }
  void runSync(final Configuration configuration, final String cloud,  List<OSClient> list) {
    if (!cloudInError.contains(cloud)) {
      list.forEach(os -> {
        try {
          sync(configuration, os);
        } catch (Throwable t) {
          cloudInError.add(cloud);
          logger.error("Error on cloud " + cloud + " ::",t);
        }
      });
    } else {
      logger.info("Error on cloud {} detected ignoring Processing data", cloud);
    }
  }
  
  abstract void preSync(Configuration configuration);
  abstract void sync(Configuration configuration, OSClient client) throws HttpResponseException;
  abstract void postSync(Configuration configuration);

}

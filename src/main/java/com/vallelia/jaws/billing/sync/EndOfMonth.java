/*
 * Runs the month-end job. It marks the configuration as end of month and runs the Emailer sync.
 * Depending on flags, it then exports old data to gzip files, resets billable hours and uploads
 * the collected files. Files are gathered in a map from month-year name to paths, which the
 * archive helpers share, and each key becomes one upload container.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.utils.BillingUtils;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brivefen.ason.Ason;
import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On Turn Of the current Month 
 */
public final class EndOfMonth implements Synchronizer{
  static final Logger logger = LoggerFactory.getLogger(EndOfMonth.class);
  MongoDatabase mongoDb = null;
  @Override
  public void sync(Configuration configuration) {
    configuration.setEndOfMonth();
    mongoDb = configuration.getMongoDb();
    Emailer emailer = new Emailer();
    emailer.sync(configuration);
    Exporter exporter = new Exporter();
    Range defaultRange = configuration.getDefaultRange();
    // Keyed by month-year container name, each with the files to upload for that month.
    Map<String, List<Path>> filesMap = new HashMap<>();
    String containerNameCurr = BillingUtils.getMonthAndYear(defaultRange.endTime);
    List<Path> htmlPaths = new ArrayList<>();
    // The Emailer's base directory is listed under the month of the default range's end, not under
    // the cutoff month.
    htmlPaths.add(Paths.get(emailer.baseFileDir));
    filesMap.put(containerNameCurr, htmlPaths);
    LocalDateTime localTime = LocalDateTime.now();
    // For example, when keeping 3 months the cutoff is three months before now, and every archive
    // export below counts from that point.
    localTime = localTime.minusMonths(configuration.getKeepLastMonthsBills());
    if (BillingUtils.getArchive()) {
      archiveDeletedResource(exporter, filesMap, localTime, "volumes");
      archiveDeletedResource(exporter, filesMap, localTime, "instances");
      archiveDeletedResource(exporter, filesMap, localTime, "tenants");
      archiveInstanceLog(exporter, filesMap, localTime);
    }
    if (BillingUtils.getReset()) {
      TenantSync.getInstance().resetBillableHours(configuration);
    }
    Map<String, Object> archiveConfig = configuration.getArchiveConfig();
    if (!NullCheck.isNullOrEmpty(archiveConfig)) {
      String archivalCloud = (String) archiveConfig.get("cloud");
      String archivalPrefix = (String) archiveConfig.get("prefix");
      Boolean purgeAfter = Ason.getBoolean(archiveConfig, "purge", false);
      List<OSClient> clients = configuration.getClient(archivalCloud);
      // Uploads use the first client configured for the archival cloud; purge is false when the
      // key is absent.
      OSClient client = clients.get(0);
      filesMap.forEach((key, value) -> {
        // Each container is named as the prefix followed by the month key.
        BillingUtils.uploadToCloud(client.getOSClientV3(), archivalPrefix+key, value, purgeAfter);
      });
    }
  }
  
  void archiveInstanceLog(Exporter exporter, Map<String, List<Path>> filesMap, LocalDateTime localTime) {
    // Walks back one month at a time from the cutoff, exporting that month's bill and instance-log
    // collections. It stops at the first month where both are empty, so a month with no data ends
    // the walk even if older data exists.
    while(true) {
      String billName = BillingUtils.getBillName(localTime);
      String containerName = BillingUtils.getMonthAndYear(localTime);
      String logsName = "instances_logs_"+containerName;
      List<Path> gzPaths = new ArrayList<>();
      boolean purge = false;
      MongoCollection<Document> billsCollection = mongoDb.getCollection(billName);
      if (billsCollection.countDocuments() > 0) {
        String fileName = BillingUtils.BACKUP_DIR+FileSystems.getDefault().getSeparator()+billName+".gz";
        exporter.exportData(billName, fileName, mongoDb, true);
        gzPaths.add(Paths.get(fileName));
        purge = true;
      }
      MongoCollection<Document> instancesLogsCollection = mongoDb.getCollection(logsName);
      if (instancesLogsCollection.countDocuments() > 0) {
        String fileName = BillingUtils.BACKUP_DIR+FileSystems.getDefault().getSeparator()+logsName+".gz";
        exporter.exportData(logsName, fileName, mongoDb, true);
        gzPaths.add(Paths.get(fileName));
        purge = true;
      }
      if(!purge){
        break;
      }
      // Added to the files already listed for this month, such as the deleted-resource files.
      filesMap.computeIfAbsent(containerName, key -> new ArrayList<>()).addAll(gzPaths);
      localTime = localTime.minusMonths(1);
    }    
  }
  
  void archiveDeletedResource(Exporter exporter, Map<String, List<Path>> filesMap, LocalDateTime localTime, String resourceName) {
    Document findDelQuery = new Document();
    findDelQuery.put("status", new Document("$eq","DELETED"));
    // Selects resources deleted at or before the cutoff, as epoch milliseconds in the default time
    // zone. All matching records go into one file named after the cutoff month.
    findDelQuery.put("deletedbybatchat", new Document("$lte", localTime.atZone(BillingUtils.DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli()));
    String containerName = BillingUtils.getMonthAndYear(localTime);
    String fileName = BillingUtils.BACKUP_DIR+FileSystems.getDefault().getSeparator()+resourceName+"_"+containerName+".gz";
    // The file is listed only when the export returns a count above zero.
    if (exporter.exportData(resourceName, fileName, this.mongoDb, mongoDb.getCollection(resourceName).find(findDelQuery).iterator(),  false, true) > 0) {
      // volumes, instances and tenants share this month key, so each adds its file to the list.
      filesMap.computeIfAbsent(containerName, key -> new ArrayList<>()).add(Paths.get(fileName));
    }
  }
}

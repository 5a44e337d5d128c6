/*
 * Buffers write models and flushes them to one MongoDB collection as ordered bulk writes. receive
 * turns each record into a replace-or-insert keyed by the given id, after passing the data through
 * the transformer. add flushes by itself when the buffer reaches the batch size, and close flushes
 * the remainder. A session set beforehand routes every flush through it. Server write conflicts
 * are retried up to DB_WRITE_RETRY times. Other errors are logged and rethrown, and the buffer is
 * cleared whenever no retry follows.
 */
package com.vallelia.jaws.billing.utils;

import com.mongodb.BulkWriteError;
import com.mongodb.BulkWriteException;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.bulk.BulkWriteUpsert;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.WriteModel;
import com.vallelia.jaws.billing.pojo.DataReceiver;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brivefen.utils.Env;
import org.brivefen.utils.NullCheck;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.slf4j.Logger;

public class DbWriter implements DataReceiver, AutoCloseable {

  /**
   * Made ordered in the static block below, so a bulk write stops at the first failing model.
   */
  static final BulkWriteOptions BULK_WRITE_OPTIONS = new BulkWriteOptions();
  /**
   * Read once at class load; a non-numeric value makes Integer.parseInt throw and class
   * initialization fail.
   */
  final static int DB_WRITE_RETRY = Integer.parseInt(Env.getEnv("DB_WRITE_RETRY", "3"));

  final String colName;
  final String dbName;
  final MongoCollection<Document> dbcollection;
  /**
   * Guarded by the synchronized add and write; getWrites hands out this live list, not a copy.
   */
  final List<WriteModel<Document>> writes = new ArrayList<>();
  final Logger logger;
  final Transformer transformer;

  /**
   * Counts every model ever added and is never reset by a flush, so it is the writer's lifetime
   * total.
   */
  int cnt = 0;
  ClientSession session;

  public DbWriter(final String colName, final MongoCollection<Document> dbcollection, final Logger logger,
      final String dbName) {
    this(colName, dbcollection, logger, dbName, null);
  }
  public DbWriter(final String colName, final MongoCollection<Document> dbcollection, final Logger logger,
      final String dbName, final Transformer transformer) {
    this.colName = colName;
    this.dbName = dbName;
    this.dbcollection = dbcollection;
    this.logger = logger;
    this.transformer = transformer;
  }

  public List<WriteModel<Document>> getWrites() {
    return writes;
  }

  public void setSession(ClientSession session) {
    this.session = session;
  }

  @Override
  public void receive(String id, Map<String, Object> data, OSClient os) throws HttpResponseException {
    this.add(
        new ReplaceOneModel<>(new Document("_id", id), new Document(transformer.transform(data, os)),
            BillingUtils.REPLACE_OR_INSERT));
  }

  public synchronized boolean add(final WriteModel<Document> model) {
    boolean add = writes.add(model);
    cnt++;
    // The check is equality, so with a batch size of 500 the 500th add flushes, the buffer
    // empties, and the next flush comes after another 500 adds.
    if (writes.size() == BillingUtils.JAWS_DB_BATCH_SIZE) write();
    return add;
  }

  static {
    BULK_WRITE_OPTIONS.ordered(true);
  }

  /**
   * Conflict retries for the current batch; reset when the batch finishes or fails.
   */
  int wrCfltCnt = 0;

  public synchronized void write() {
    if (writes.isEmpty()) return;

    boolean retry = false;
    do {
      // only a detected write conflict in this attempt triggers another one
      retry = false;
      try {
        final BulkWriteResult result;
        if (session == null)
          result = dbcollection.bulkWrite(writes, BULK_WRITE_OPTIONS);
        else
          result = dbcollection.bulkWrite(session, writes, BULK_WRITE_OPTIONS);

        final List<BulkWriteUpsert> upserts = result.getUpserts();
        // A missing upsert list is counted as zero.
        int upsertsCnt = NullCheck.isNullOrEmpty(upserts) ? 0 : upserts.size();
        logger.info("{} inserted {} updated {} matched {} deleted {} upserts {} dbname {}", colName,
            result.getInsertedCount(), result.getModifiedCount(), result.getMatchedCount(),
            result.getDeletedCount(), upsertsCnt, dbName);
        if (logger.isDebugEnabled()) {
          for (final BulkWriteUpsert bwu : upserts) {
            logger.debug("Upserted {} write {}", bwu.getId(), bwu.toString());
          }
        }
      } catch (BulkWriteException e) {
        List<BulkWriteError> bulkWriteErrors = e.getWriteErrors();
        for (BulkWriteError bulkWriteError : bulkWriteErrors) {
          logger.error("Error Message {} Document {}", bulkWriteError.getMessage(), bulkWriteError.getDetails());
        }
        // Rethrown after the finally block has cleared the buffer, so the failed batch is not
        // resent by a later write or close.
        throw e;
      } catch (MongoCommandException e) {
        BsonDocument response = e.getResponse();
        if (response == null) {
          logger.error("Error Writing to database " + dbName + " collectionname " + colName, e);
          throw e;
        } else {
          // A missing errmsg becomes an empty string, which fails the check below and rethrows.
          final String errorMessage = response.getString("errmsg", new BsonString("")).getValue();
          // With DB_WRITE_RETRY at 3, conflicts one to three raise the count to 1, 2 and 3 and
          // retry the same batch; a fourth conflict finds 3 < 3 false and throws, so there are at
          // most four attempts.
          if (!NullCheck.isNullOrEmpty(errorMessage)
              && errorMessage.toLowerCase().contains("writeconflict")
              && wrCfltCnt < DB_WRITE_RETRY) {
            wrCfltCnt++;
            retry = true;
            logger.info("Database WriteConflict detected to database " + dbName + " collectionname " + colName
                + " retrying the writes(" + wrCfltCnt + ")");
          } else {
            logger.error("Error Writing to database " + dbName + " collectionname " + colName, e);
            throw e;
          }
        }
      } catch (MongoException e) {
        logger.error("Error Writing to database " + dbName + " collectionname " + colName, e);
        throw e;
      } finally {
        // On success or on any thrown error the batch is dropped; only a retry keeps the same
        // models for the next pass.
        if (!retry) {
          writes.clear();
          wrCfltCnt = 0;
        }
      }
    } while (retry);
  }

  @Override
  public void close() {
    write();
  }

  public int getCnt() {
    return cnt;
  }
}

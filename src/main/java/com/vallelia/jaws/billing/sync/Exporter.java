/*
 * Exports MongoDB collections as gzip-compressed JSON arrays, either one `.gz` file per collection
 * or a zip of per-collection `.gz` entries for the whole database. `sync` reads the export options
 * and picks a mode. Both modes end in the cursor-based `writeToFile`, which streams documents
 * through the shared encoder via `toBuf`. When purging is requested, the source data is dropped or
 * deleted only after its output stream has closed without an `IOException`.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.DeleteOneModel;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.Supplier;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Exporter implements Synchronizer {
	
	static final String FILE_EXT_GZ = ".gz";
	static final String JSON_DELIMITER = ",\n";
	static final Logger logger = LoggerFactory.getLogger(Exporter.class);
	static Charset charset = Charset.forName(BillingUtils.JAWS_CHARSET);
	static CharsetEncoder encoder = charset.newEncoder();
	static CharsetDecoder decoder = charset.newDecoder();
	
	/**
	 * Picks the mode from the `data` option. Empty means the bill collection of the configured
	 * default range; "all" (any case) means a zip of every collection. Otherwise it is a comma
	 * list such as "a,b", exported to "a.gz" and "b.gz", or paired by index with a comma list of
	 * out names. If the two list lengths differ, only a message is printed and nothing is
	 * exported.
	 */
	@Override
	public void sync(Configuration configuration) {
		MongoDatabase mongoDb = configuration.getMongoDb();
		String data = BillingUtils.getData();
		boolean purgeAfter = BillingUtils.getPurge();
		if(NullCheck.isNullOrEmpty(data)) {
			Range defaultRange = configuration.getDefaultRange();
			String collectionName = BillingUtils.getBillName(defaultRange);
			String fileName = BillingUtils.getOutFile();
			if(NullCheck.isNullOrEmpty(fileName)) {
				fileName = (collectionName + FILE_EXT_GZ);
			}
			exportData(collectionName, fileName, mongoDb, purgeAfter);
		}else {
			if("all".equalsIgnoreCase(data)) {
				exportAllData(configuration.getDbName(), mongoDb, purgeAfter);
			}else {
				String[] collectionNames = data.split(",");
				String fileNames = BillingUtils.getOutFile();
				if(NullCheck.isNullOrEmpty(fileNames)) {
					Arrays.asList(collectionNames).forEach(collectionName -> exportData(collectionName, collectionName + FILE_EXT_GZ, mongoDb, purgeAfter));
				}else {
					String[] fileNamesArr = fileNames.split(",");
					if(fileNamesArr.length != collectionNames.length) {
						System.out.println("UnMatched arguments passed data and out names");
					}else {
						for (int i = 0; i < collectionNames.length; i++) {
							exportData(collectionNames[i], fileNamesArr[i], mongoDb, purgeAfter);
						}
					}
				}
			}
		}
	}

	void exportAllData(String dbName, MongoDatabase mongoDb, boolean purgeAfter) {
		// Colons in the formatted timestamp become underscores, so the archive is named like
		// "<db>_<date with _ for :>.zip".
		String zipFile = (dbName + "_" + BillingUtils.format(new Date()).replaceAll(":", "_") + ".zip");
		Path path = BillingUtils.createFile(zipFile, false);
		// Holds only the collections actually written, so that purging later touches exactly
		// those.
		List<MongoCollection<Document>> collections = new ArrayList<>(5);
		try(ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path, StandardOpenOption.WRITE))) {
			try(MongoCursor<String> collectionNames = mongoDb.listCollectionNames().iterator();) {
				while(collectionNames.hasNext()) {
					String collectionName = collectionNames.next();
					MongoCollection<Document> dbCollection = mongoDb.getCollection(collectionName);
					long count = dbCollection.countDocuments();
					// Empty collections get no zip entry, are not added to the purge list and are
					// therefore never dropped.
					if(count == 0l) {
						System.out.println("No Data in " + collectionName + " to archive!");
						continue;
					}
					long cnt = 0l;
					String entryName = (collectionName + FILE_EXT_GZ);
					ZipEntry zipEntry = new ZipEntry(entryName);
					out.putNextEntry(zipEntry);
					// The gzip stream writes into this anonymous wrapper rather than straight into
					// the zip stream. Closing the channel therefore closes only the wrapper, whose
					// inherited `close` does nothing, and leaves the zip stream open for later
					// entries.
					try(WritableByteChannel outChannel = Channels.newChannel(new GZIPOutputStream(new OutputStream() {
						@Override
						public void write(int b) throws IOException {
							// Forwards each compressed byte one at a time into the current zip
							// entry.
							out.write(b);
						}
					}))) {
						cnt = writeToFile(dbName, entryName, dbCollection, outChannel);
					}
					collections.add(dbCollection);
					System.out.println("Exported db " + dbName + " collection " + collectionName + " with " + cnt + " records.");
					logger.info("Added file {} to zip file {} with records {}", entryName, zipFile, cnt);
					// Runs after the gzip channel is closed, so the gzip trailer lands inside this
					// entry.
					out.closeEntry();
				}
			}
		}catch (IOException e) {
			logger.error("Error in Archiving file " + zipFile, e);
			throw new IllegalStateException(e);
		}
		// Drops happen only after the zip stream is closed; an `IOException` above throws first,
		// so nothing is dropped on a failed archive.
		if(purgeAfter) {
			for (MongoCollection<Document> coll : collections) {
				logger.info("Deleted data in collection {} on db {}", coll.getNamespace().getCollectionName(), coll.getNamespace().getDatabaseName());
				coll.drop();
			}
		}
		System.out.println("Exported all data from " + dbName + " to " + zipFile + " with " + collections.size() + " files.");
		collections.clear();
	}
	
	/**
	 * Returns false without creating a file when the collection has no documents, and true once
	 * the file is written.
	 */
	boolean exportData(String collectionName, String fileName, MongoDatabase mongoDb, boolean purgeAfter) {
		MongoCollection<Document> dbCollection = mongoDb.getCollection(collectionName);
		long count = dbCollection.countDocuments();
		if(count == 0l) {
			System.out.println("No Data in " + collectionName + " to archive!");
			return false;
		}
		String dbName = mongoDb.getName();
		debug("Writing to file {}", () -> fileName);
		Path path = BillingUtils.createFile(fileName, false);
		long cnt = 0l;
		try(WritableByteChannel out = Channels.newChannel(new GZIPOutputStream(Files.newOutputStream(path, StandardOpenOption.WRITE)))){
			cnt = writeToFile(dbName, fileName, dbCollection, out);
		}catch (IOException e) {
			logger.error("Error in Archiving file " + fileName, e);
			throw new IllegalStateException(e);
		}
		// Reached only if writing succeeded, since an `IOException` leaves through the exception
		// above before the drop.
		if(purgeAfter) {
			debug("Deleted data in collection {} on db {}", () -> collectionName, () -> dbName);
			dbCollection.drop();
		}
		System.out.println("Created file " + fileName + " with " + cnt + " records.");
		return true;
	}
	
	/**
	 * Exports whatever the caller's cursor yields and returns the record count. Unlike the
	 * collection overload, it opens the file with `TRUNCATE_EXISTING` and purges document by
	 * document instead of dropping the collection.
	 */
	long exportData(String collectionName, String fileName, MongoDatabase mongoDb, MongoCursor<Document> cursor, boolean hasNativeIds, boolean purgeAfter) {
		String dbName = mongoDb.getName();
		debug("Writing to file {}", () -> fileName);
		Path path = BillingUtils.createFile(fileName, true);
		long cnt = 0l;
		DbWriter delWrites = null;
		// With purging on, a `DbWriter` on the same collection queues one delete per exported
		// document.
		if(purgeAfter) {
			delWrites = new DbWriter(collectionName, mongoDb.getCollection(collectionName), logger, dbName);
		}
		try(WritableByteChannel out = Channels.newChannel(new GZIPOutputStream(Files.newOutputStream(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {
			cnt = writeToFile(dbName, fileName, cursor, out, hasNativeIds, delWrites);
		}catch (IOException e) {
			logger.error("Error in Archiving file " + fileName, e);
			throw new IllegalStateException(e);
		}
		if(delWrites != null) {
			debug("Deleted data in collection {} on db {}", () -> collectionName, () -> dbName);
			// The queued deletes go through the writer, which is closed only after the output file
			// has been closed.
			delWrites.close();
		}
		System.out.println("Created file " + fileName + " with " + cnt + " records.");
		return cnt;
	}
	
	/**
	 * Writes the documents as one JSON array and closes the given cursor on exit. For three
	 * documents `a`, `b` and `c`, the bytes are "[a,\nb,\nc]". With no documents the output is
	 * "[]" and the result is 0.
	 */
	long writeToFile(String dbName, String fileName, MongoCursor<Document> cursor, WritableByteChannel out, boolean hasNativeIds, DbWriter delWrites) throws IOException {
		long cnt = 0l;
		try(MongoCursor<Document> cursorToClose = cursor;) {
			out.write(toBuf("["));
			while(cursor.hasNext()) {
				Document next = cursor.next();
				Map<String, Object> map = BillingUtils.toMap(next);
				if(delWrites != null) {
					// The delete model is built from a copy of the whole raw document, taken
					// before `_id` is removed from the map, so it can match the stored document.
					delWrites.add(new DeleteOneModel<Document>(new Document(next)));
				}
				if(hasNativeIds) {
					map.remove("_id");
				}
				// The delimiter goes before every record except the first, so no trailing comma is
				// written.
				if(cnt != 0l)
					out.write(toBuf(JSON_DELIMITER));
				String json = BillingUtils.toJson(map);
				debug(" Data {} ", () -> json);
				out.write(toBuf(json));
				cnt++;
			}
			out.write(toBuf("]"));
		}
		logger.info("Written {} of data to file {}", cnt, fileName);
		return cnt;
	}
	
	long writeToFile(String dbName, String fileName, MongoCollection<Document> dbCollection, WritableByteChannel out) throws IOException {
		// Reads the full collection in batches of the configured size and never purges here.
		// Whether `_id` is dropped depends on the collection's name.
		return writeToFile(dbName, fileName, dbCollection.find().batchSize(BillingUtils.JAWS_DB_BATCH_SIZE).iterator(),
			out, BillingUtils.hasNativeId(dbCollection.getNamespace().getCollectionName()), null);
	}
	
	ByteBuffer toBuf(String msg) {
		try {
			// `CharsetEncoder.encode` resets the encoder and encodes the whole string in one call.
			// Any encoding failure is rethrown unchecked.
			return encoder.encode(CharBuffer.wrap(msg));
		}catch (Exception e) {
			logger.error("Error encoding data ::", e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Passes suppliers so that the values are only computed if the helper decides to log them.
	 */
	static void debug(String message, Supplier<?>...paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}
}

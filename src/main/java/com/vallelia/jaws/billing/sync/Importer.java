/*
 * Loads gzip-compressed exports into MongoDB collections. sync picks the source from the settings.
 * With no data setting, it imports one file named after the bill for the default range. With
 * "all", it imports every entry of a zip archive. Otherwise it imports a comma list of collection
 * names, each paired with an -in file or with "<name>.gz". Each path calls getInsertFlag to choose
 * between plain inserts and replaces, then readAndWriteDB to split the text into records, and
 * insertOrUpdate to queue them on a DbWriter. The static read buffer is shared by every import,
 * and each path clears it before use.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.Supplier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Importer implements Synchronizer {

	final static Logger logger = LoggerFactory.getLogger(Importer.class);
	final static ByteBuffer buffer = ByteBuffer.allocate(BillingUtils.IMPORT_BUF_SIZE);
	MongoDatabase mongoDb = null;

	@Override
	public void sync(Configuration configuration) {
		if (mongoDb == null) {
			mongoDb = configuration.getMongoDb();
		}
		boolean purgeBefore = BillingUtils.getPurge();
		String data = BillingUtils.getData();
		if (NullCheck.isNullOrEmpty(data)) {
			// The collection name is derived from the bill name for the default range. The file
			// defaults to that name plus ".gz".
			data = BillingUtils.getBillName(configuration.getDefaultRange());
			String file = BillingUtils.getInFile();
			if (NullCheck.isNullOrEmpty(file)) {
				file = data + ".gz";
			}
			importData(file, data, mongoDb, purgeBefore);
		} else if ("all".equalsIgnoreCase(data)) {
			importAlldata(mongoDb, purgeBefore);
		} else {
			String files = BillingUtils.getInFile();
			if (NullCheck.isNullOrEmpty(files)) {
				String[] collectionNamesArr = data.split(",");
				for (int i = 0; i < collectionNamesArr.length; i++) {
					importData(collectionNamesArr[i] + ".gz", collectionNamesArr[i], mongoDb, purgeBefore);
				}
			} else {
				String[] fileNamesArr = files.split(",");
				String[] collectionNamesArr = data.split(",");
				// Names pair by position. Example: -in "a.gz,b.gz" with -data "x,y" loads a.gz
				// into x and b.gz into y. If the counts differ, a message is printed and nothing
				// is imported.
				if (fileNamesArr.length == collectionNamesArr.length) {
					for (int i = 0; i < collectionNamesArr.length; i++) {
						importData(fileNamesArr[i], collectionNamesArr[i], mongoDb, purgeBefore);
					}
				} else {
					System.out.println("File list -in paremeter and -data parameter does not match.");
				}
			}
		}
	}

	/**
	 * Every non-directory zip entry must itself be gzip data. The ".gz" suffix is stripped to name
	 * the collection, so "instances.gz" loads into "instances" and "flavors" keeps its name. IO
	 * errors are logged and not rethrown.
	 */
	void importAlldata(MongoDatabase mongoDb, boolean purgeBefore) {
		String file = BillingUtils.getInFile();
		if (NullCheck.isNullOrEmpty(file)) {
			throw new IllegalArgumentException("No -in file parameter specified.");
		}
		Path zipFilePath = Paths.get(file);

		try (ZipInputStream zipInputStream = new ZipInputStream(
				Files.newInputStream(zipFilePath, StandardOpenOption.READ));) {

			ZipEntry entry = zipInputStream.getNextEntry();
			while (entry != null) {
				if (!entry.isDirectory()) {
					final String zippedFile = entry.getName();
					String collectionName = zippedFile;
					if (zippedFile.endsWith(".gz")) {
						collectionName = zippedFile.substring(0, zippedFile.length() - ".gz".length());
					}
					logger.info("Extract file {}", zippedFile);
					buffer.clear();
					// The gzip wrapper reads only the current entry. It is not closed, because
					// closing it would also close the zip stream that the loop still reads.
					readAndWriteDB(mongoDb.getCollection(collectionName),
							getInsertFlag(purgeBefore, mongoDb.getCollection(collectionName)),
							Channels.newChannel(new GZIPInputStream(zipInputStream)), mongoDb.getName());
				}
				zipInputStream.closeEntry();
				entry = zipInputStream.getNextEntry();
			}
		} catch (IOException e) {
			logger.error("Error in Importing file " + zipFilePath, e);
		}

	}

	/**
	 * With purge, drops the collection and returns true. Otherwise returns true only when the
	 * collection has no documents. True means records are inserted as they are, with no replace by
	 * _id.
	 */
	boolean getInsertFlag(boolean purgeBefore, MongoCollection<Document> dbCollection) {
		boolean onlyInsert = false;
		if (purgeBefore) {
			dbCollection.drop();
			onlyInsert = true;
		} else {
			onlyInsert = (dbCollection.countDocuments() == 0);
		}
		return onlyInsert;
	}

	void importData(String archiveFile, String collectionName, MongoDatabase mongoDb, boolean purgeBefore) {
		Path path = Paths.get(archiveFile);
		// A missing file is rejected before getInsertFlag runs, so no collection is dropped for
		// it.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			throw new IllegalArgumentException("File " + archiveFile + " doesn't exists!");
		}
		MongoCollection<Document> dbCollection = mongoDb.getCollection(collectionName);
		boolean onlyInsert = getInsertFlag(purgeBefore, dbCollection);
		// The id and tenantid indexes are created only on instances_logs collections that start
		// empty or were just purged.
		if (onlyInsert && collectionName.startsWith("instances_logs")) {
			dbCollection.createIndex(new Document("id", 1), new IndexOptions().unique(false));
			dbCollection.createIndex(new Document("tenantid", 1), new IndexOptions().unique(false));
		}
		try (ReadableByteChannel in = Channels.newChannel(
				new GZIPInputStream(Files.newInputStream(path, StandardOpenOption.READ)));) {

			logger.info("Importing {} data", collectionName);
			readAndWriteDB(dbCollection, onlyInsert, in, mongoDb.getName());
		} catch (IOException e) {
			logger.error("Error in Importing file " + archiveFile, e);
			// Unlike importAlldata, the failure is rethrown, which stops any remaining files in a
			// comma list.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits the decompressed text into records across buffer-sized reads. For example, reading
	 * "A,\nB,\nC" writes A and B, then keeps C as the carry that the next read completes.
	 */
	void readAndWriteDB(MongoCollection<Document> dbCollection, boolean onlyInsert, ReadableByteChannel in,
			String dbName) throws IOException {

		String collectionName = dbCollection.getNamespace().getCollectionName();
		boolean hasNativeIds = BillingUtils.hasNativeId(collectionName);

		try (DbWriter writes = new DbWriter(collectionName, dbCollection, logger, dbName);) {

			// Stays false until the first non-empty decoded chunk, so the skip happens once per
			// stream and not once per read.
			boolean readFlg = false;
			// Bytes of a character cut by the end of a read stay in the buffer for the next one.
			final CharsetDecoder decoder = Exporter.charset.newDecoder();
			final CharBuffer chars = CharBuffer.allocate(buffer.capacity());
			buffer.clear();
			StringBuilder carry = new StringBuilder();
			while (in.read(buffer) != -1) {

				buffer.flip();
				decoder.decode(buffer, chars, false);
				buffer.compact();
				chars.flip();
				// the very first character of the stream is skipped
				carry.append(chars, readFlg || chars.length() == 0 ? 0 : 1, chars.length());
				readFlg = readFlg || chars.length() > 0;
				chars.clear();

				// records are separated by ",\n", also when a separator spans two reads; the last
				// piece may be incomplete and is carried over
				String[] records = carry.toString().split(",\n", -1);
				for (int i = 0; i < records.length - 1; i++) {
					final String record = records[i];
					debug("Parsed row {}", () -> record);
					insertOrUpdate(BillingUtils.toMap(record), dbCollection, onlyInsert, writes, hasNativeIds);
				}
				carry = new StringBuilder(records[records.length - 1]);
			}
			// After end of stream, any remaining carry is the final record, which has no trailing
			// separator.
			if (carry.length() > 0) {
				String str = carry.toString();
				// the last character of the stream is dropped
				final String lastRecord = str.substring(0, str.length() - 1);
				debug("Parsed row {}", () -> lastRecord);
				insertOrUpdate(BillingUtils.toMap(lastRecord), dbCollection, onlyInsert, writes, hasNativeIds);
			}

			// getCnt is read before the writer is closed by the enclosing try.
			System.out.println("Imported " + writes.getCnt() + " records into collection " + collectionName + " db "
					+ dbCollection.getNamespace().getDatabaseName());

		}
	}

	/**
	 * With onlyInsert, the record is inserted with its own _id. For collections with native ids,
	 * the _id is removed so the driver assigns a new one on insert. Otherwise the document with
	 * the same _id is replaced, using the BillingUtils.REPLACE_OR_INSERT options.
	 */
	void insertOrUpdate(Map<String, Object> map, MongoCollection<Document> dbCollection, boolean onlyInsert,
			DbWriter writes, boolean hasNativeIds) {
		if (onlyInsert) {
			debug("Import insert or update data {}", () -> map);
			writes.add(new InsertOneModel<>(new Document(map)));
		} else if (hasNativeIds) {
			map.remove("_id");
			writes.add(new InsertOneModel<>(new Document(map)));
		} else {
			Document whereQuery = new Document();
			whereQuery.put("_id", map.get("_id"));
			writes.add(new ReplaceOneModel<>(whereQuery, new Document(map), BillingUtils.REPLACE_OR_INSERT));
		}
	}

	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}

}

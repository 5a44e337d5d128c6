/*
 * Sets up end-to-end runs in a temporary folder. The constructor copies the sample cloud data into
 * the folder, picks a free SMTP port, starts StandIns over that data file and opens a MongoClient
 * on its URI. It then writes a billing.json rewritten to point at those ports. Tests edit data,
 * call save so the next run sees the change, and call run to launch Main in a child JVM that
 * returns its output as one string; db, all and one then read what the run stored. reset clears
 * the database, mailboxes, settings and archives between tests, and close shuts the client before
 * StandIns.
 */
package com.vallelia.jaws.billing;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.brivefen.ason.Ason;
import org.bson.Document;

import stubs.StandIns;

/**
 * Test helper: the stand-ins started in-process on free ports, a billing.json pointing at them,
 * a copy of stubs/cloud.json the tests may change, and Main run in its own JVM the way
 * billing.sh runs it.
 */
final class Cloud implements AutoCloseable {
	final Path dir;
	final Path dataFile;
	final StandIns standIns;
	MongoClient client;
	final int smtpPort;
	Map<String, Object> data;
	/**
	 * Extra settings for the runs, as BILLS_* variables would give them.
	 */
	final Map<String, String> settings = new HashMap<>();

	Cloud() throws IOException {
		dir = Files.createTempDirectory("billing");
		dataFile = dir.resolve("cloud.json");
		// The client is still null on this first call, so reset skips the drop and mail purge and
		// only writes the sample data file.
		reset();
		// Port 0 lets the OS choose a free port; the socket closes at once and only the number is
		// kept for StandIns and billing.json.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		standIns = new StandIns(dataFile, 0, 0, smtpPort, dir.resolve("swift"));
		client = new MongoClient(new MongoClientURI(standIns.mongoUri()));
		billingJson(true);
	}

	void billingJson(boolean mailEnabled) throws IOException {
		// Each replace swaps a default host or port for the live one. The mail flag is matched
		// together with the following "from" key so that only that enable switch flips; text that
		// doesn't match exactly is left unchanged.
		Files.writeString(dir.resolve("billing.json"), Files.readString(Paths.get("src/main/resources/billing.json"))
				.replace("localhost:5000", "127.0.0.1:" + standIns.openStack.getPort())
				.replace("mongodb://localhost:27017", standIns.mongoUri())
				.replace("\"localhost\"", "\"127.0.0.1\"").replace("\"3025\"", "\"" + smtpPort + "\"")
				.replace("\"enable\": true,\n    \"from\"", "\"enable\": " + mailEnabled + ",\n    \"from\""));
	}

	/**
	 * Empties the database and the mailboxes, removes exported files and puts back the sample
	 * data; tests replace its top-level lists.
	 */
	@SuppressWarnings("unchecked")
	void reset() throws IOException {
		if (client != null) {
			db().drop();
			try {
				standIns.mail.purgeEmailFromAllMailboxes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		settings.clear();
		try (Stream<Path> files = Files.list(dir)) {
			// Only .gz and .zip files are deleted, which are what the export runs leave here;
			// billing.json and cloud.json stay.
			for (Path f : files.filter(f -> f.toString().endsWith(".gz") || f.toString().endsWith(".zip")).toList())
				Files.delete(f);
		}
		// Copied into a HashMap so tests can put replacement top-level lists before calling save.
		data = new HashMap<>((Map<String, Object>) new Ason().fromJson(Files.readString(Paths.get("stubs/cloud.json"))));
		save();
	}

	void save() throws IOException {
		Files.writeString(dataFile, new Ason().prettyJson(data));
	}

	MongoDatabase db() {
		return client.getDatabase("billing");
	}

	List<Document> all(String collection) {
		// Sorting by _id gives a stable order, so tests can compare the result with a fixed
		// List.of.
		return db().getCollection(collection).find().sort(new Document("_id", 1)).into(new ArrayList<>());
	}

	Document one(String collection, String id) {
		return db().getCollection(collection).find(new Document("_id", id)).first();
	}

	/**
	 * Runs Main with these arguments in a new JVM, in the temporary folder, and returns what it
	 * printed.
	 */
	String run(String... args) throws Exception {
		int port = standIns.openStack.getPort();
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dbrivefen.json.immutable=false", "-Dbrivefen.json.retsingle=false", "-Dason.decimal=double",
				"-Dbilling.json=" + dir.resolve("billing.json"), "-DBILLS_HTTP_PROTOCOL=http",
				"-DBILLS_IDENTITY_PORT=" + port, "-DBILLS_COMPUTE_PORT=" + port, "-DBILLS_CINDER_PORT=" + port,
				"-DBILLS_OBJSTR_PORT=" + port, "-DBILLS_TMPLTS=" + Paths.get("templates").toAbsolutePath(),
				"-DBILLS_FILES=" + dir.resolve("billsgen"), "-DBILLS_BKDIR=" + dir.resolve("billarchives"),
				"-cp", Paths.get("target/classes").toAbsolutePath() + java.io.File.pathSeparator + Files.readString(Paths.get("target/stubs.classpath")).trim(),
				"com.vallelia.jaws.billing.Main"));
		// Inserting at size - 1 puts each -D option before the main class name; placed after it,
		// the option would reach Main as a program argument.
		settings.forEach((k, v) -> cmd.add(cmd.size() - 1, "-D" + k + "=" + v));
		cmd.addAll(List.of(args));
		// Running in dir makes relative outputs such as exported .gz files land where reset
		// deletes them. Merging stderr puts error messages into the returned text.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read fully before waiting, so the child never stalls on a full pipe;
		// readAllBytes returns once the process closes its output.
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor(2, TimeUnit.MINUTES);
		return new String(out, StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		client.close();
		standIns.close();
	}
}

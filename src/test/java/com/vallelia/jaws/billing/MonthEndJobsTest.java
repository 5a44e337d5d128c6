/*
 * Before each test, mail is switched on, two prices are inserted, and Main runs usersandtenants
 * and then billingonly, so bills for the current month exist; mon holds that month's name suffix.
 * Each test then runs a month-end job through cloud.run. It checks files in the temporary folder,
 * mail captured by StandIns.mail and collections read back through Cloud. newMails empties the
 * mailbox after reading it, so each check sees only mail sent since the previous call.
 */
package com.vallelia.jaws.billing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * email, export, import and eom, run as billing.sh runs Main, over a month synced and billed from
 * the sample cloud.
 */
class MonthEndJobsTest extends JobsTestBase {
	/**
	 * Months are taken in this zone; near a month boundary another zone could name a different
	 * month.
	 */
	static final ZoneId IST = ZoneId.of("Asia/Kolkata");
	String mon;

	static String mon(ZonedDateTime t) {
		// Pattern MMM_yyyy in English, lowercased: a March time gives "mar_" followed by the
		// four-digit year.
		return t.format(DateTimeFormatter.ofPattern("MMM_yyyy", Locale.ENGLISH)).toLowerCase();
	}

	@BeforeEach
	void billedMonth() throws Exception {
		cloud.billingJson(true);
		mon = mon(ZonedDateTime.now(IST));
		// Both prices carry timestamp 0 and are in place before billingonly runs. The fixed ids r1
		// and v1 would clash on a second insert, which the drop in reset prevents.
		cloud.db().getCollection("pricing").insertMany(List.of(new Document(Map.of("_id", "r1", "pricetype", "RAM", "price", "0.5", "timestamp", 0L)),
				new Document(Map.of("_id", "v1", "pricetype", "VOLUME", "pricesubtype", "ssd", "price", "0.01", "timestamp", 0L))));
		// Users and tenants are synced before billing, giving the bills_ collection for mon that
		// the tests read.
		cloud.run("usersandtenants");
		cloud.run("billingonly");
	}

	List<MimeMessage> newMails() throws Exception {
		// The messages are copied out before the purge, so the returned list survives it and the
		// next call sees only newer mail.
		List<MimeMessage> received = List.of(cloud.standIns.mail.getReceivedMessages());
		cloud.standIns.mail.purgeEmailFromAllMailboxes();
		return received;
	}

	static String to(MimeMessage m) {
		try {
			// Only the first recipient is read, as text such as alice@localhost.
			return m.getAllRecipients()[0].toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void emailWritesEachInvoiceAndMailsTheBillers() throws Exception {
		cloud.run("email");
		Path folder = cloud.dir.resolve("billsgen").resolve(mon);
		String web = Files.readString(folder.resolve("p-web.html"));
		// A leftover ${ would mean a template placeholder was left unfilled.
		assertFalse(web.contains("${"), web);
		assertTrue(web.contains("m1.small.ubuntu-22.04") && web.contains("Block Storage") && web.contains("Tax: &#8377; "), web);
		assertTrue(Files.exists(folder.resolve("p-data.html")));
		List<MimeMessage> sent = newMails();
		assertEquals(List.of("alice@localhost", "bob@localhost"), sent.stream().map(MonthEndJobsTest::to).sorted().toList());
		MimeMessage alice = sent.stream().filter(m -> to(m).startsWith("alice")).findFirst().get();
		assertTrue(alice.getSubject().endsWith("for \"web\""), alice.getSubject());
		Multipart parts = (Multipart) alice.getContent();
		assertTrue(parts.getBodyPart(0).getContent().toString().contains("Dear alice"));
		assertEquals("web.html", parts.getBodyPart(1).getFileName());

		// -users bob limits the mailing to that user, so only bob's address is expected.
		cloud.run("email", "-users", "bob");
		assertEquals(List.of("bob@localhost"), newMails().stream().map(MonthEndJobsTest::to).toList());

		// With mail disabled, email still rewrites the deleted invoice file but sends nothing.
		cloud.billingJson(false);
		Files.delete(folder.resolve("p-web.html"));
		cloud.run("email");
		assertTrue(Files.exists(folder.resolve("p-web.html")));
		assertEquals(List.of(), newMails());

		// BILLS_TMPLTS points at a folder that doesn't exist, so the run reports the missing
		// template in its output.
		cloud.settings.put("BILLS_TMPLTS", cloud.dir.resolve("no-templates").toString());
		assertTrue(cloud.run("email").contains("Unable to find Invoice template"));
	}

	@Test
	void exportWritesCollectionsAsGzipJson() throws Exception {
		cloud.run("export");
		assertTrue(Files.exists(cloud.dir.resolve("bills_" + mon + ".gz")));
		// Without -out each collection goes to <name>.gz; with -out the names pair up in order.
		cloud.run("export", "-data", "tenants,users");
		assertTrue(Files.exists(cloud.dir.resolve("tenants.gz")) && Files.exists(cloud.dir.resolve("users.gz")));
		cloud.run("export", "-data", "tenants,users", "-out", "t.gz,u.gz");
		assertTrue(Files.exists(cloud.dir.resolve("t.gz")) && Files.exists(cloud.dir.resolve("u.gz")));
		// Two collections against one output name is refused, and no file is written.
		assertTrue(cloud.run("export", "-data", "tenants,users", "-out", "x.gz").contains("UnMatched arguments"));
		assertFalse(Files.exists(cloud.dir.resolve("x.gz")));

		assertTrue(cloud.run("export", "-data", "all", "-purge", "true").contains("Exported all data from billing"));
		Path zip;
		// reset deleted earlier archives, so the only .zip in the folder is the one this run made.
		try (var l = Files.list(cloud.dir)) {
			zip = l.filter(p -> p.toString().endsWith(".zip")).findFirst().get();
		}
		try (ZipFile z = new ZipFile(zip.toFile())) {
			assertNotNull(z.getEntry("tenants.gz"));
			assertNotNull(z.getEntry("bills_" + mon + ".gz"));
		}
		assertEquals(List.of(), cloud.db().listCollectionNames().into(new java.util.ArrayList<>()));
	}

	@Test
	void importLoadsWhatExportWrote() throws Exception {
		// Snapshots taken before the export are the expected contents after the drop and import.
		List<Document> tenants = cloud.all("tenants"), users = cloud.all("users");
		cloud.run("export", "-data", "tenants,users");
		// This second export makes the .zip that is read later in the test.
		cloud.run("export", "-data", "all");
		cloud.db().drop();
		cloud.run("import", "-data", "tenants,users");
		assertEquals(tenants, cloud.all("tenants"));
		assertEquals(users, cloud.all("users"));

		// Removing bob and then importing the zip must bring users back to the exported snapshot.
		cloud.db().getCollection("users").deleteOne(new Document("_id", "bob"));
		Path zip;
		try (var l = Files.list(cloud.dir)) {
			zip = l.filter(p -> p.toString().endsWith(".zip")).findFirst().get();
		}
		cloud.run("import", "-data", "all", "-in", zip.toString(), "-purge", "true");
		assertEquals(users, cloud.all("users"));
		// Two bills match the two invoices, p-web and p-data.
		assertEquals(2, cloud.all("bills_" + mon).size());

		assertTrue(cloud.run("import", "-data", "tenants", "-in", "missing.gz").contains("File missing.gz doesn't exists!"));
	}

	@Test
	void importReadsRecordsAcrossBufferBoundaries() throws Exception {
		List<Document> notes = new java.util.ArrayList<>();
		// Ids n1 to n39 carry multi-byte characters and text that grows by one character per
		// record, so the records come in many lengths.
		for (int i = 1; i < 40; i++)
			notes.add(new Document("_id", "n" + i).append("text", "Café ₹ " + "x".repeat(i)).append("amount", 1234567.89 * i));
		cloud.db().getCollection("notes").insertMany(notes);
		cloud.run("export", "-data", "notes");
		// A BILLS_BUF of 7 is far shorter than any record, so every record has to be read across
		// buffer ends.
		cloud.settings.put("BILLS_BUF", "7");
		cloud.run("import", "-data", "notes", "-purge", "true");
		// The ids sort as text (n1, n10, n11 …), so their numeric suffixes are compared to restore
		// insertion order.
		assertEquals(notes, cloud.all("notes").stream().sorted((a, b) -> Integer.compare(
				Integer.parseInt(a.getString("_id").substring(1)), Integer.parseInt(b.getString("_id").substring(1)))).toList());
	}

	@Test
	void eomMailsArchivesResetsAndUploadsThePreviousMonth() throws Exception {
		ZonedDateTime now = ZonedDateTime.now(IST);
		String prev = mon(now.minusMonths(1)), older = mon(now.minusMonths(2));
		// Lowering keepLastMonthsBills from 6 to 1 puts the bills from two months back outside the
		// kept range, so eom archives and drops them.
		Files.writeString(cloud.dir.resolve("billing.json"), Files.readString(cloud.dir.resolve("billing.json"))
				.replace("\"keepLastMonthsBills\": 6", "\"keepLastMonthsBills\": 1"));
		// Copying this month's bills under last month's name gives eom a previous month to mail
		// and archive.
		cloud.db().getCollection("bills_" + prev).insertMany(cloud.all("bills_" + mon));
		cloud.db().getCollection("bills_" + older).insertOne(new Document("_id", "p-old").append("amount", 1.0));
		// A volume deleted two months ago, in IST, is old enough that eom removes it, as checked
		// below.
		long twoMonthsAgo = LocalDateTime.now().minusMonths(2).atZone(IST).toInstant().toEpochMilli();
		cloud.db().getCollection("volumes").insertOne(new Document("_id", "v-old").append("status", "DELETED").append("deletedbybatchat", twoMonthsAgo));

		cloud.run("eom", "-archive", "true", "-reset", "true");
		assertEquals(List.of("alice@localhost", "bob@localhost"), newMails().stream().map(MonthEndJobsTest::to).sorted().toList());
		assertNull(cloud.one("volumes", "v-old"));
		assertEquals(0, cloud.all("bills_" + older).size());
		Path uploads = cloud.dir.resolve("swift").resolve("p-admin");
		assertTrue(Files.exists(uploads.resolve("billarchive_" + prev).resolve("p-web.html")));
		assertTrue(Files.exists(uploads.resolve("billarchive_" + prev).resolve("volumes_" + prev + ".gz")));
		assertTrue(Files.exists(uploads.resolve("billarchive_" + older).resolve("bills_" + older + ".gz")));
		// With -reset, eom seeds this month's instance log with two entries, none carrying
		// actions.
		List<Document> seeded = cloud.all("instances_logs_" + mon);
		assertEquals(2, seeded.size());
		assertTrue(seeded.stream().allMatch(l -> l.get("actions") == null));

		// Dropping the bills and running tenants and billingonly again checks that billing still
		// works after the reset, with web-1 listed on p-web's bill.
		cloud.db().getCollection("bills_" + mon).drop();
		cloud.run("tenants");
		cloud.run("billingonly");
		assertTrue(cloud.one("bills_" + mon, "p-web").getList("billitems", Document.class).stream().anyMatch(i -> "web-1".equals(i.getString("name"))));

		// The first eom removed the old volume, so a second archive run rewrites this file as an
		// empty JSON array, smaller than before.
		Path volumes = cloud.dir.resolve("billarchives").resolve("volumes_" + prev + ".gz");
		long archived = Files.size(volumes);
		cloud.run("eom", "-archive", "true");
		assertTrue(Files.size(volumes) < archived);
		try (var in = new GZIPInputStream(Files.newInputStream(volumes))) {
			assertEquals("[]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}

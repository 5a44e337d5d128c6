/*
 * Runs the billing commands end to end against the cloud and database set up by JobsTestBase and
 * checks the bills written. Each test starts from usage that place puts at fractions of the month
 * so far, adds prices through price ADD or directly in pricing, then runs commands. It reads the
 * bills_<mon>_<yyyy> collection. The tests cover item amounts and tax, tenant and user filters,
 * the full and tenants-first runs, a mid-month price change, resized and deleted resources, and
 * the month-end cycle of bills, invoices, mail and archive upload.
 */
package com.vallelia.jaws.billing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The billing jobs run as billing.sh runs Main, over usage placed at fractions of the month so
 * far: win-1 (m1.large, windows) runs from 10% to 40%, db-1 (m1.large, booted from a 20 GB hdd
 * volume) from 20% on, web-1 (m1.small) and its 50 GB ssd volume since before the month.
 */
class BillingJobsTest extends JobsTestBase {
	/**
	 * monthStart and bills() both use this zone, so the placed usage and the collection name agree
	 * on the month.
	 */
	static final ZoneId IST = ZoneId.of("Asia/Kolkata");
	/**
	 * Milliseconds in an hour, as a double so that hour figures keep their fractions.
	 */
	static final double HOUR = 3600000d;
	long monthStart, now;

	@BeforeEach
	void usage() throws Exception {
		now = System.currentTimeMillis();
		// Local midnight of the 1st in this zone, as epoch milliseconds.
		monthStart = ZonedDateTime.now(IST).withDayOfMonth(1).toLocalDate().atStartOfDay(IST).toInstant().toEpochMilli();
		place(monthStart, now);
	}

	long at(double fraction) {
		// With 100 hours since monthStart, at(0.4) - at(0.1) is 30 hours, which is win-1's run
		// time.
		return monthStart + (long) ((now - monthStart) * fraction);
	}

	static String iso(long t) {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(t));
	}

	static Map<String, Object> action(String action, long t) {
		return Map.of("action", action, "start_time", iso(t), "request_id", UUID.randomUUID().toString());
	}

	static Map<String, Object> server(String id, String name, String tenant, Object image, String flavor, String status, long created, String... volumes) {
		// The volumes are given as id maps only, and created and updated hold the same time.
		return Map.of("id", id, "name", name, "tenant_id", tenant, "image", image, "flavor", Map.of("id", flavor), "status", status,
				"created", iso(created), "updated", iso(created), "os-extended-volumes:volumes_attached", List.of(volumes).stream().map(v -> Map.of("id", v)).toList());
	}

	static Map<String, Object> volume(String id, String tenant, int size, String type, long created) {
		// Every volume carries i-ubuntu in its image metadata, which lets a server with no image
		// of its own, as db-1 has, take the image from its boot volume.
		return Map.of("id", id, "name", id, "status", "in-use", "size", size, "volume_type", type,
				"os-vol-tenant-attr:tenant_id", tenant, "created_at", iso(created), "updated_at", iso(created),
				"volume_image_metadata", Map.of("image_id", "i-ubuntu"));
	}

	/**
	 * Puts the usage at fractions of the span from start to end.
	 */
	void place(long start, long end) throws Exception {
		// Ten days before start, so web-1 and its volume exist for the whole span.
		long before = start - 10 * 24 * (long) HOUR;
		// win-1 starts at 10% and stops at 40%; db-1 starts at 20%.
		long win = start + (long) ((end - start) * 0.1), stop = start + (long) ((end - start) * 0.4), db = start + (long) ((end - start) * 0.2);
		List<Map<String, Object>> projects = new ArrayList<>((List<Map<String, Object>>) cloud.data.get("projects"));
		// A project with no servers or volumes, which must get no bill.
		projects.add(Map.of("id", "p-empty", "name", "empty", "domain_id", "default"));
		cloud.data.put("projects", projects);
		// db-1 has an empty image, so its image has to come from v-db-boot. win-1 is SHUTOFF, and
		// its stop action ends its billed time.
		cloud.data.put("servers", List.of(
				server("s-web1", "web-1", "p-web", Map.of("id", "i-ubuntu"), "f-small", "ACTIVE", before, "v-web-data"),
				server("s-win1", "win-1", "p-web", Map.of("id", "i-win"), "f-large", "SHUTOFF", win),
				server("s-db1", "db-1", "p-data", "", "f-large", "ACTIVE", db, "v-db-boot")));
		cloud.data.put("instance_actions", Map.of("s-web1", List.of(action("create", before)),
				"s-win1", List.of(action("create", win), action("stop", stop)), "s-db1", List.of(action("create", db))));
		cloud.data.put("volumes", List.of(volume("v-web-data", "p-web", 50, "ssd", before), volume("v-db-boot", "p-data", 20, "hdd", db)));
		// Saves the data for the commands that run next.
		cloud.save();
	}

	void prices() throws Exception {
		// The arguments after price ADD are the type, a subtype for VOLUME only, then the price.
		for (String[] p : new String[][] { { "RAM", "0.5" }, { "CPU", "1" }, { "WINDOWS", "2" }, { "VOLUME", "ssd", "0.01" },
				{ "VOLUME", "hdd", "0.005" }, { "OBJECTSTORAGE", "0.25" } }) {
			List<String> args = new ArrayList<>(List.of("price", "ADD"));
			args.addAll(List.of(p));
			cloud.run(args.toArray(new String[0]));
		}
	}

	String bills() {
		// The month name in lower-case English and the year, as bills_<mon>_<yyyy>.
		return "bills_" + ZonedDateTime.now(IST).format(DateTimeFormatter.ofPattern("MMM_yyyy", Locale.ENGLISH)).toLowerCase();
	}

	static Document item(Document bill, String pricetype, String name) {
		// The first item of the given type, and of the given name when name is not null; null when
		// nothing matches.
		return bill.getList("billitems", Document.class).stream()
				.filter(i -> pricetype.equals(i.getString("pricetype")) && (name == null || name.equals(i.getString("name"))))
				.findFirst().orElse(null);
	}

	@Test
	void billingOnlyBillsEachTenantFromItsUsage() throws Exception {
		prices();
		cloud.run("tenants");
		// Object storage usage must be synced before billing can read it.
		cloud.run("objstr");
		cloud.run("billingonly");
		List<Document> bills = cloud.all(bills());
		// p-empty, which has no usage, gets no bill.
		assertEquals(List.of("p-data", "p-web"), bills.stream().map(b -> b.getString("_id")).toList());
		Document web = bills.get(1);

		// win-1 ran from 10% to 40% of the month, and its stop action ends the billing.
		double winHrs = (at(0.4) - at(0.1)) / HOUR;
		assertEquals(winHrs, item(web, "RAM", "win-1").getDouble("hrs"), 1e-6);
		// m1.large counts 8 RAM units and 4 CPUs per hour, so 30 hours gives 30 * 8 * 0.5 = 120
		// for RAM and 30 * 4 * 1 = 120 for CPU.
		assertEquals(winHrs * 8 * 0.5, item(web, "RAM", "win-1").getDouble("amount"), 1e-6);
		assertEquals(winHrs * 4 * 1, item(web, "CPU", "win-1").getDouble("amount"), 1e-6);
		// WINDOWS costs 2 per hour, with no size factor.
		assertEquals(winHrs * 2, item(web, "WINDOWS", "win-1").getDouble("amount"), 1e-6);
		assertNull(item(web, "WINDOWS", "web-1"), "the WINDOWS rule rejects an ubuntu server");
		double monthHrs = (now - monthStart) / HOUR;
		// web-1 predates the month, so it is billed from monthStart to now, within 0.1 hour for
		// the run time.
		assertEquals(monthHrs, item(web, "RAM", "web-1").getDouble("hrs"), 0.1);
		assertEquals("m1.small", item(web, "RAM", "web-1").getString("flavor"));
		assertEquals("ubuntu-22.04", item(web, "RAM", "web-1").getString("image"));
		Document ssd = item(web, "VOLUME", "v-web-data");
		assertEquals("ssd", ssd.getString("pricesubtype"));
		// 50 GB at 0.01 per GB-hour, so 100 hours gives 50.
		assertEquals(monthHrs * 50 * 0.01, ssd.getDouble("amount"), 0.01);
		Document objstr = item(web, "OBJECTSTORAGE", null);
		assertEquals("objectstorage", objstr.getString("resourcetype"));
		assertEquals(6.0, objstr.getDouble("units"));
		double sum = web.getList("billitems", Document.class).stream().mapToDouble(i -> i.getDouble("amount")).sum();
		// Tax is 18% of the item sum, and amount is the sum plus tax: items that sum to 200 give a
		// tax of 36 and an amount of 236.
		assertEquals(sum * 0.18, web.getDouble("tax"), 1e-6);
		assertEquals(sum * 1.18, web.getDouble("amount"), 1e-6);

		Document data = bills.get(0);
		// db-1 has no image of its own, so the image comes from its boot volume's metadata.
		assertEquals("ubuntu-22.04", item(data, "RAM", "db-1").getString("image"), "image of the boot volume");
		assertEquals("hdd", item(data, "VOLUME", "v-db-boot").getString("pricesubtype"));
		// size - 1 is compared with 3, so four items are expected.
		assertEquals(3, data.getList("billitems", Document.class).size() - 1, "RAM, CPU, hdd volume and object storage");
	}

	@Test
	void billingOnlyWithTenantAndUserFilters() throws Exception {
		prices();
		cloud.run("usersandtenants");
		// Each -tenants value is tenant,cloud. p-gone does not exist and is passed over; the run
		// does not fail.
		cloud.run("billingonly", "-tenants", "p-web,cloud1", "p-gone,cloud1");
		assertEquals(List.of("p-web"), cloud.all(bills()).stream().map(b -> b.getString("_id")).toList());

		// Dropped between runs so that each check sees only that run's bills.
		cloud.db().getCollection(bills()).drop();
		// -users bills only the tenants of the named user, which here is p-data.
		cloud.run("billingonly", "-users", "bob");
		assertEquals(List.of("p-data"), cloud.all(bills()).stream().map(b -> b.getString("_id")).toList());

		cloud.db().getCollection(bills()).drop();
		// A value without its ,cloud part is rejected with a message, and no bill is written.
		assertTrue(cloud.run("billingonly", "-tenants", "p-web").contains("Invalid -tenants parameter - p-web"));
		assertEquals(List.of(), cloud.all(bills()));
	}

	@Test
	void billingSyncsFirst() throws Exception {
		prices();
		// With no command, the run syncs users and tenants before billing, which the 4 users show.
		cloud.run();
		assertEquals(4, cloud.all("users").size());
		assertEquals(2, cloud.all(bills()).size());
	}

	@Test
	void tenantsAndBillingSyncsTenantsFirst() throws Exception {
		prices();
		cloud.run("tenantsandbilling");
		// Tenants are synced but users are not, so users stays empty while both bills are made.
		assertEquals(0, cloud.all("users").size());
		assertEquals(2, cloud.all(bills()).size());
	}

	@Test
	void aPriceChangeInsideTheMonthSplitsTheItem() throws Exception {
		// Prices are written directly into pricing, with timestamps at 5% and 25% of the month, so
		// win-1 pays 0.5 before 25% and 1.5 after.
		cloud.db().getCollection("pricing").insertMany(List.of(
				new Document(Map.of("_id", "r1", "pricetype", "RAM", "price", "0.5", "timestamp", at(0.05))),
				new Document(Map.of("_id", "r2", "pricetype", "RAM", "price", "1.5", "timestamp", at(0.25)))));
		cloud.run("tenants");
		cloud.run("billingonly");
		Document web = cloud.one(bills(), "p-web");
		List<Document> win = web.getList("billitems", Document.class).stream().filter(i -> "win-1".equals(i.getString("name"))).toList();
		assertEquals(2, win.size());
		// With 100 hours, 15 hours at 8 * 0.5 and 15 hours at 8 * 1.5 give 60 + 180 = 240.
		double first = (at(0.25) - at(0.1)) / HOUR, second = (at(0.4) - at(0.25)) / HOUR;
		assertEquals(first * 8 * 0.5 + second * 8 * 1.5, win.get(0).getDouble("amount") + win.get(1).getDouble("amount"), 1e-3);
	}

	@Test
	void resizedAndDeletedServersAndADeletedVolumeAreBilledForTheirTime() throws Exception {
		cloud.run("price", "ADD", "RAM", "1");
		cloud.run("price", "ADD", "VOLUME", "hdd", "1");
		cloud.run("tenants");
		// The resize actions are placed just after this time, and the sleep keeps the second
		// tenants run clear of it.
		long resized = System.currentTimeMillis();
		Thread.sleep(1500);
		List<Map<String, Object>> servers = new ArrayList<>((List<Map<String, Object>>) cloud.data.get("servers"));
		// s-db1 disappears from the cloud, so the next sync marks it deleted.
		servers.removeIf(s -> s.get("id").equals("s-db1"));
		servers.removeIf(s -> s.get("id").equals("s-web1"));
		// web-1 comes back as m1.large, with resize and confirmResize actions just after resized.
		servers.add(server("s-web1", "web-1", "p-web", Map.of("id", "i-ubuntu"), "f-large", "ACTIVE", monthStart - 1000, "v-web-data"));
		cloud.data.put("servers", servers);
		cloud.data.put("instance_actions", Map.of("s-web1", List.of(action("create", monthStart - 1000),
				action("resize", resized + 200), action("confirmResize", resized + 500))));
		// Only v-web-data remains, so v-db-boot is gone from the cloud and ends up DELETED.
		cloud.data.put("volumes", List.of(volume("v-web-data", "p-web", 50, "ssd", monthStart - 1000)));
		cloud.save();
		cloud.run("tenants");
		cloud.run("billingonly");

		Document web = cloud.one(bills(), "p-web");
		List<Document> web1 = web.getList("billitems", Document.class).stream().filter(i -> "web-1".equals(i.getString("name"))).toList();
		// One item per flavor: m1.small up to the resize and m1.large after it.
		assertEquals(List.of("m1.large", "m1.small"), web1.stream().map(i -> i.getString("flavor")).sorted().toList());
		assertEquals((resized - monthStart) / HOUR, web1.stream().filter(i -> i.getString("flavor").equals("m1.small")).findFirst().get().getDouble("hrs"), 0.1);

		Document data = cloud.one(bills(), "p-data");
		// deletedbybatchat is the batch that found s-db1 gone, and both db-1 and its boot volume
		// are billed from 20% of the month up to it.
		long deleted = cloud.one("instances", "s-db1").getLong("deletedbybatchat");
		assertEquals("DELETED", cloud.one("volumes", "v-db-boot").getString("status"));
		assertEquals((deleted - at(0.2)) / HOUR, item(data, "VOLUME", "v-db-boot").getDouble("hrs"), 0.01);
		assertEquals((deleted - at(0.2)) / HOUR, item(data, "RAM", "db-1").getDouble("hrs"), 0.01);
	}

	@Test
	void monthEndCycleBillsMailsArchivesAndUploadsTheMonth() throws Exception {
		// Midnight of the 1st of the previous month in this zone.
		ZonedDateTime prev = ZonedDateTime.now(IST).withDayOfMonth(1).toLocalDate().atStartOfDay(IST).minusMonths(1);
		// The same usage, placed over the previous month and ending one second before this month
		// starts.
		place(prev.toInstant().toEpochMilli(), monthStart - 1000);
		String mon = prev.format(DateTimeFormatter.ofPattern("MMM_yyyy", Locale.ENGLISH)).toLowerCase();
		// BILLS_TTIME is set to the span from the previous month's start to now.
		cloud.settings.put("BILLS_TTIME", String.valueOf(now - prev.toInstant().toEpochMilli()));
		// Timestamp 0 makes this RAM price apply over the whole previous month.
		cloud.db().getCollection("pricing").insertOne(new Document(Map.of("_id", "r1", "pricetype", "RAM", "price", "0.5", "timestamp", 0L)));
		cloud.run();
		assertEquals(List.of("p-data", "p-web"), cloud.all("bills_" + mon).stream().map(b -> b.getString("_id")).toList());
		String invoice = Files.readString(cloud.dir.resolve("billsgen").resolve(mon).resolve("p-web.html"));
		// The invoice must name the flavor and image, and no ${ placeholder may be left unfilled.
		assertTrue(invoice.contains("m1.large.windows-2022") && !invoice.contains("${"), invoice);
		assertTrue(Files.exists(cloud.dir.resolve("billsgen").resolve(mon).resolve("p-data.html")));
		// One mail per tenant user, checked through each message's first recipient in sorted
		// order.
		assertEquals(List.of("alice@localhost", "bob@localhost"), java.util.Arrays.stream(cloud.standIns.mail.getReceivedMessages())
				.map(m -> { try { return m.getAllRecipients()[0].toString(); } catch (Exception e) { throw new IllegalStateException(e); } }).sorted().toList());
		// The invoice is also uploaded to object storage, under p-admin in billarchive_<mon>.
		assertTrue(Files.exists(cloud.dir.resolve("swift").resolve("p-admin").resolve("billarchive_" + mon).resolve("p-web.html")));
	}
}

/*
 * Each test runs one sync or price job of Main in a child JVM through the shared Cloud, then
 * checks the MongoDB collections the job filled, often through ids. Several tests then edit
 * cloud.data, call save and run the job again to see how changed or vanished cloud entries are
 * recorded. Only aSyncRunReportsOnlyItsOwnErrors runs in-process, driving SyncTaskExecutor with
 * tasks made by task.
 */
package com.vallelia.jaws.billing;

import static org.junit.jupiter.api.Assertions.*;

import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.SyncTask;
import com.vallelia.jaws.billing.utils.SyncTaskExecutor;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The program's first jobs, each run as billing.sh runs Main, against the stand-ins.
 */
@SuppressWarnings("unchecked")
class SyncJobsTest extends JobsTestBase {

	/**
	 * Cloud.all sorts by _id, so the result compares directly with sorted List.of values.
	 */
	private static List<String> ids(String collection) {
		return cloud.all(collection).stream().map(d -> d.getString("_id")).toList();
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		assertTrue(cloud.run("help").contains("Usage: .billing.sh <batchOperation>"));
	}

	@Test
	void priceKeepsThePriceList() throws Exception {
		// The price type is read case-insensitively: ADD and add both add an entry.
		cloud.run("price", "ADD", "RAM", "0.5");
		String out = cloud.run("price", "add", "VOLUME", "ssd", "0.01");
		assertTrue(out.contains("VOLUME ssd Price 0.01"), out);
		// The RAM entry's _id isn't known in advance, so it is looked up before SET and DEL use
		// it.
		String ram = cloud.db().getCollection("pricing").find(new Document("pricetype", "RAM")).first().getString("_id");
		assertTrue(cloud.run("price", "SET", ram, "0.75").contains(ram + " "));
		assertEquals("0.75", cloud.one("pricing", ram).getString("price"));
		assertTrue(cloud.run("price", "ADD", "VOLUME", "hdd", "cheap").contains("Invalid price :: cheap"));
		assertTrue(cloud.run("price", "ADD", "RAM", "cheap").contains("Invalid price :: cheap"));
		assertTrue(cloud.run("price", "ADD", "NOSUCH", "1").contains("Invalid price :: NOSUCH"));
		// Only the two valid ADDs stored entries; the three refused ones added nothing.
		assertEquals(2, cloud.db().getCollection("pricing").countDocuments());
		// The unknown id in the comma list doesn't stop the known one from being deleted, as the
		// GET output below shows.
		cloud.run("price", "DEL", "nosuch," + ram);
		out = cloud.run("price", "GET");
		assertFalse(out.contains(ram), out);
		assertTrue(out.contains("VOLUME ssd Price 0.01"), out);
	}

	@Test
	void flavorsAreStoredWithRamInGb() throws Exception {
		cloud.run("flavors");
		assertEquals(List.of("f-large", "f-small"), ids("flavors"));
		// ramgb is checked as a double, and each flavor records the cloud it came from.
		assertEquals(2.0, cloud.one("flavors", "f-small").getDouble("ramgb"));
		assertEquals("cloud1", cloud.one("flavors", "f-small").getString("cloud"));
	}

	@Test
	void imagesAreStoredWithEpochDates() throws Exception {
		cloud.run("images");
		assertEquals(List.of("i-ubuntu", "i-win"), ids("images"));
		// The creation date is stored as epoch milliseconds and is read back as a long.
		assertEquals(1768032000000L, cloud.one("images", "i-ubuntu").getLong("created"));
	}

	@Test
	void imagesAndFlavorsSyncBoth() throws Exception {
		cloud.run("imagesandflavors");
		assertEquals(2, ids("images").size());
		assertEquals(2, ids("flavors").size());
	}

	@Test
	void usersCarryTheirProjectsRolesAndGroups() throws Exception {
		cloud.run("users");
		assertEquals(List.of("admin", "alice", "bob", "carol"), ids("users"));
		// User data sits under cloud.<cloud name>; projects are grouped under keys such as d2 and
		// default, and each entry holds an id and roles.
		Map<String, Object> bob = (Map<String, Object>) cloud.one("users", "bob").get("cloud", Map.class).get("cloud1");
		assertEquals("g-finance", ((List<Map<String, Object>>) bob.get("groups")).get(0).get("id"));
		Map<String, Object> data = ((Map<String, List<Map<String, Object>>>) bob.get("projects")).get("d2").get(0);
		assertEquals("p-data", data.get("id"));
		assertEquals(List.of("biller"), data.get("roles"));

		// After the drop, -users limits the sync to the listed names.
		cloud.db().drop();
		cloud.run("users", "-users", "alice,bob");
		assertEquals(List.of("alice", "bob"), ids("users"));

		// No drop before this run, so carol is added, and with -userroles false her projects are
		// stored without roles.
		cloud.run("users", "-userroles", "false");
		Map<String, Object> carol = (Map<String, Object>) cloud.one("users", "carol").get("cloud", Map.class).get("cloud1");
		List<Map<String, Object>> web = ((Map<String, List<Map<String, Object>>>) carol.get("projects")).get("default");
		assertEquals("p-web", web.get(0).get("id"));
		assertNull(web.get(0).get("roles"));
	}

	@Test
	void usersThatLostTheirProjectsLoseTheCloud() throws Exception {
		cloud.run("users");
		// Removing alice's role assignments leaves her with no project, so the next sync clears
		// her cloud1 entry while carol keeps hers.
		cloud.data.put("role_assignments", ((List<Map<String, Object>>) cloud.data.get("role_assignments")).stream()
				.filter(a -> !"u-alice".equals(a.get("user"))).toList());
		cloud.save();
		cloud.run("users");
		assertNull(cloud.one("users", "alice").get("cloud", Map.class).get("cloud1"));
		assertNotNull(cloud.one("users", "carol").get("cloud", Map.class).get("cloud1"));

		// a server error on the users' groups loses no one's cloud
		cloud.data.put("groups", List.of(Map.of("id", "g-finance", "members", "u-bob")));
		// groups is replaced by a single entry whose members is a plain string.
		cloud.save();
		cloud.run("users");
		assertNotNull(cloud.one("users", "carol").get("cloud", Map.class).get("cloud1"));
	}

	@Test
	void aSyncRunReportsOnlyItsOwnErrors() throws Exception {
		// The same executor is reused: after one run throws, a later run of good tasks must finish
		// without rethrowing the earlier failure.
		SyncTaskExecutor exe = new SyncTaskExecutor(BillingUtils.ASYNC_LISTENER);
		assertThrows(IllegalStateException.class, () -> exe.run(List.of(task(true))));
		exe.run(List.of(task(false), task(false)));
	}

	private static SyncTask task(boolean fails) {
		return new SyncTask() {
			@Override
			public void run() {
				if (fails)
					throw new IllegalStateException("cloud down");
			}

			@Override
			public String getName() {
				return "task";
			}
		};
	}

	@Test
	void tenantsSyncProjectsServersAndVolumesAndMarkWhatVanished() throws Exception {
		cloud.run("tenants");
		assertEquals(List.of("p-data", "p-web"), ids("tenants"));
		assertEquals(List.of("s-db1", "s-web1", "s-win1"), ids("instances"));
		assertEquals(List.of("v-db-boot", "v-web-data"), ids("volumes"));
		// The tenant lists its instances; they are sorted because the stored order isn't relied
		// on.
		assertEquals(List.of("s-web1", "s-win1"), cloud.one("tenants", "p-web").getList("instances", String.class).stream().sorted().toList());
		Document db1 = cloud.one("instances", "s-db1");
		assertEquals("p-data", db1.getString("tenantid"));
		assertEquals(List.of("v-db-boot"), db1.getList("osextendedvolumesattached", String.class));
		assertEquals("hdd", cloud.one("volumes", "v-db-boot").getString("voltype"));
		// The log collection's name ends in a month suffix, so it is found by its prefix.
		String logs = cloud.db().listCollectionNames().into(new java.util.ArrayList<>()).stream().filter(n -> n.startsWith("instances_logs_")).findFirst().get();
		assertEquals("i-ubuntu", cloud.db().getCollection(logs).find(new Document("id", "s-db1")).first().getString("imageid"));

		// Dropping s-win1 and v-web-data from the data keeps their records but marks them DELETED
		// with a deletedbybatchat time, while s-web1 stays ACTIVE.
		cloud.data.put("servers", ((List<Map<String, Object>>) cloud.data.get("servers")).stream().filter(s -> !"s-win1".equals(s.get("id"))).toList());
		cloud.data.put("volumes", ((List<Map<String, Object>>) cloud.data.get("volumes")).stream().filter(v -> !"v-web-data".equals(v.get("id"))).toList());
		cloud.save();
		cloud.run("tenants");
		assertEquals("DELETED", cloud.one("instances", "s-win1").getString("status"));
		assertNotNull(cloud.one("instances", "s-win1").getLong("deletedbybatchat"));
		assertEquals("DELETED", cloud.one("volumes", "v-web-data").getString("status"));
		assertNotNull(cloud.one("volumes", "v-web-data").getLong("deletedbybatchat"));
		assertEquals("ACTIVE", cloud.one("instances", "s-web1").getString("status"));

		// Removing a whole project marks the tenant, its server and its volume DELETED, and closes
		// the server's log with endAction "deleted".
		cloud.data.put("projects", ((List<Map<String, Object>>) cloud.data.get("projects")).stream().filter(p -> !"p-data".equals(p.get("id"))).toList());
		cloud.data.put("servers", ((List<Map<String, Object>>) cloud.data.get("servers")).stream().filter(s -> !"s-db1".equals(s.get("id"))).toList());
		cloud.data.put("volumes", List.of());
		cloud.save();
		cloud.run("tenants");
		assertEquals("DELETED", cloud.one("tenants", "p-data").getString("status"));
		assertEquals("DELETED", cloud.one("instances", "s-db1").getString("status"));
		assertEquals("DELETED", cloud.one("volumes", "v-db-boot").getString("status"));
		assertEquals("deleted", cloud.db().getCollection(logs).find(new Document("id", "s-db1")).first().getList("actions", Document.class).get(0).getString("endAction"));
	}

	@Test
	void tenantsFilteredByIdOrUser() throws Exception {
		// -tenants takes id,cloud pairs, one per argument; both pairs sync their tenants and all
		// three instances.
		cloud.run("tenants", "-tenants", "p-web,cloud1", "p-data,cloud1");
		assertEquals(List.of("p-data", "p-web"), ids("tenants"));
		assertEquals(3, ids("instances").size());

		cloud.db().drop();
		// -users alice keeps only the tenant alice belongs to and its two servers.
		cloud.run("tenants", "-users", "alice");
		assertEquals(List.of("p-web"), ids("tenants"));
		assertEquals(List.of("s-web1", "s-win1"), ids("instances"));

		cloud.db().drop();
		// A value without its cloud part is reported as invalid, and nothing is synced.
		String out = cloud.run("tenants", "-tenants", "p-web");
		assertTrue(out.contains("Invalid -tenants parameter - p-web"), out);
		assertEquals(List.of(), ids("tenants"));
	}

	@Test
	void usersAndTenantsRunBothPageByPage() throws Exception {
		// A BILLS_OS_BSIZE of 1 makes the job fetch page by page, and paging must still gather all
		// four users and both tenants.
		cloud.settings.put("BILLS_OS_BSIZE", "1");
		cloud.run("usersandtenants");
		assertEquals(4, ids("users").size());
		assertEquals(2, ids("tenants").size());
		assertEquals(3, ids("instances").size());
		assertEquals(2, ids("flavors").size());

		cloud.db().drop();
		cloud.run("usersandtenants", "-users", "alice");
		assertEquals(List.of("alice"), ids("users"));
		assertEquals(List.of("p-web"), ids("tenants"));
		assertEquals(List.of("s-web1", "s-win1"), ids("instances"));
	}

	@Test
	void objectStorageUsageIsRecordedPerTenant() throws Exception {
		cloud.run("tenants");
		cloud.run("objstr");
		Document web = cloud.one("objectstorage", "p-web");
		// 6442450944 is 6 × 1024³ bytes, which is stored as 6.0 in gb.
		assertEquals(6442450944L, web.getLong("bytes"));
		assertEquals(6.0, web.getDouble("gb"));
		// A tenant with no stored objects still gets a record, with 0 bytes.
		assertEquals(0L, cloud.one("objectstorage", "p-data").getLong("bytes"));
		long created = web.getLong("created");
		// The sleep makes the second run's time differ; created staying the same while
		// batchupdated changes shows the record was updated, not replaced.
		Thread.sleep(5);
		cloud.run("objstr");
		assertEquals(created, cloud.one("objectstorage", "p-web").getLong("created"));
		assertNotEquals(created, cloud.one("objectstorage", "p-web").getLong("batchupdated"));
	}
}

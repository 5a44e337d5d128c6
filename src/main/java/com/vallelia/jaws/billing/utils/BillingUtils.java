/*
 * Static helpers shared by the billing batch. At class load they read settings through Env.getEnv,
 * build JSON path strings from the identity, compute and cinder mapping files, and fix the time
 * zone used to cut billing months. At run time they read command-line flags stored by setARGS,
 * work out month ranges and uptime hours, and split sorted price records into time ranges with
 * getRanges. They also turn API records into stored form with epoch-millisecond timestamps, read
 * Mongo cursors into maps, and push files to an object storage container. setARGS must run before
 * any flag getter, or those getters return null or false.
 */
package com.vallelia.jaws.billing.utils;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.PriceDefinition;
import com.vallelia.jaws.billing.pojo.PriceRange;
import com.vallelia.jaws.billing.pojo.PricingFilter;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.pojo.TenantFilter;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.brivefen.ason.Ason;
import org.brivefen.utils.Env;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;
import org.bson.Document;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.common.Payloads;
import org.openstack4j.model.storage.object.SwiftContainer;
import org.openstack4j.model.storage.object.options.ContainerListOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BillingUtils {
	
	/**
	 * Kept as a double (3,600,000) so the division in getUpTime gives fractional hours instead of
	 * truncating.
	 */
	static public final double ONE_HOUR_IN_MILLISECS = 60 * 60 * 1000d;
	/**
	 * Month boundaries, table names and formatted dates all use this zone. TimeZone.getTimeZone
	 * falls back to GMT for an ID it does not recognise, so a mistyped setting shifts every
	 * boundary rather than failing.
	 */
	static public final TimeZone DEFAULT_TIME_ZONE = TimeZone.getTimeZone(Env.getEnv("BILLS_TIMEZONE", "IST"));
	static public final TimeZone DEFAULT_MACHINE_ZONE  = TimeZone.getTimeZone(Env.getEnv("BILLS_ENV_TIMEZONE", "IST"));
	static public final TimeZone DEFAULT_OS_TIME_ZONE  = TimeZone.getTimeZone(Env.getEnv("BILLS_OS_TIMEZONE", "GMT"));
	
	static Logger logger = LoggerFactory.getLogger(BillingUtils.class);

	/**
	 * Single converter shared by both toMap overloads, toJson, prettyJson and compare.
	 */
	static final Ason ASON = new Ason();
	
	static final String FILE_SEP = FileSystems.getDefault().getSeparator();
	static final String BILLING_HOME = Env.getEnv("BILLING_HOME", "/app");

	/**
	 * Numeric settings are parsed during class initialisation, so a non-numeric value throws
	 * NumberFormatException there and the whole class fails to load.
	 */
	public static final int BILLS_PAY_BY_DAYS = Integer.parseInt(Env.getEnv("BILLS_PAY_BY", "45"));

	/**
	 * Grace window in milliseconds (default 300,000, which is five minutes). Both
	 * getLocalDateTime(int, long) and isRunningAtMonthEnd compare time differences against it.
	 */
	static final long BILLS_CYCLE_THRESHOLD = Long.parseLong(Env.getEnv("BILLS_TTIME", "300000"));
	static final int AS_THREAD_CNT = Integer.parseInt(Env.getEnv("BILLS_ASYNC_TCNT", "5"));

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
	 * including "yes", gives false.
	 */
	static public final Boolean MTHREADED_SYC = Boolean.parseBoolean(Env.getEnv("BILLS_MTHREAD", "true"));

	/**
	 * Each default path is BILLING_HOME joined to a subfolder with the platform separator, for
	 * example "/app" + "/" + "billarchives".
	 */
	public static final String BACKUP_DIR = Env.getEnv("BILLS_BKDIR", BILLING_HOME + FILE_SEP + "billarchives");
	public static final String BILLSFILES_DIR = Env.getEnv("BILLS_FILES", BILLING_HOME + FILE_SEP + "billsgen");
	public static final String TEMPLATES_DIR = Env.getEnv("BILLS_TMPLTS", BILLING_HOME + FILE_SEP + "templates");
	public static final String JAWS_CHARSET = Env.getEnv("BILLS_CHARSET", "UTF-8");
	/**
	 * createFile passes this to PosixFilePermissions.fromString, so it must be the nine-character
	 * rwx form or that call throws IllegalArgumentException.
	 */
	public static final String DEFAULT_FILE_PERMISSIONS = Env.getEnv("BILLS_FILE_PERMISSION", "rwxr--r--");
	public static final int IMPORT_BUF_SIZE = Integer.parseInt(Env.getEnv("BILLS_BUF", "65536"));
	public static final int JAWS_DB_BATCH_SIZE = Integer.parseInt(Env.getEnv("BILLS_DB_BSIZE", "1000"));
	public static final int JAWS_BATCH_OS_SIZE = Integer.parseInt(Env.getEnv("BILLS_OS_BSIZE", "100"));
	

	//Openstack API related settings
	public static final String COMPUTE_PORT = Env.getEnv("BILLS_COMPUTE_PORT", "8774");
	public static final String COMPUTE_API_VER = Env.getEnv("BILLS_COMPUTE_VERSION", "v2.1");
	/**
	 * With the defaults this becomes ":8774/v2.1/". The CINDER, IDENTITY and OBJSTR suffixes below
	 * follow the same port/version pattern.
	 */
	public static final String COMPUTE_API_EXT = ":" + COMPUTE_PORT + "/" + COMPUTE_API_VER + "/";

	public static final String CINDER_PORT = Env.getEnv("BILLS_CINDER_PORT", "8776");
	public static final String CINDER_API_VER = Env.getEnv("BILLS_CINDER_VERSION", "v3");
	public static final String CINDER_API_EXT = ":" + CINDER_PORT + "/" + CINDER_API_VER + "/";

	public static final String IDENTITY_PORT = Env.getEnv("BILLS_IDENTITY_PORT", "5000");
	public static final String IDENTITY_API_VER = Env.getEnv("BILLS_IDENTITY_VERSION", "v3");
	public static final String IDENTITY_API_EXT = ":" + IDENTITY_PORT + "/" + IDENTITY_API_VER + "/";

	public static final String OBJSTR_PORT = Env.getEnv("BILLS_OBJSTR_PORT", "8080");
	public static final String OBJSTR_API_VER = Env.getEnv("BILLS_OBJSTR_VERSION", "v1");
	public static final String OBJSTR_API_EXT = ":" + OBJSTR_PORT + "/" + OBJSTR_API_VER + "/";
	/**
	 * The setting is split on commas without trimming, so a space after a comma becomes part of
	 * the next prefix that hasNativeId tests with startsWith.
	 */
	public static final Set<String> NATIVE_ID_COLLECTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(Env.getEnv("BILLS_NCOLL", "instances_logs").split(","))));
	
	//Mongo DB related settings
	public static final ReplaceOptions REPLACE_OR_INSERT = new ReplaceOptions().upsert(true);
	/**
	 * Both option objects set upsert: a replace or update that uses them inserts a new document
	 * when its filter matches none.
	 */
	public static final UpdateOptions UPDATE_OR_INSERT = new UpdateOptions().upsert(true);

	public static final String HTTP_PROTOCOL = Env.getEnv("BILLS_HTTP_PROTOCOL", "https");
	public static final String HTTP_USERAGENT = Env.getEnv("BILLS_HTTP_UAGENT", "Billing Java/" + System.getProperty("java.version"));
	static final int HTTP_READ_TIMEOUT = Integer.parseInt(Env.getEnv("BILLS_HTTP_RT", "300000"));
	static final int HTTP_CONN_TIMEOUT = Integer.parseInt(Env.getEnv("BILLS_HTTP_CT", "300000"));

	//DB Identity Mappings related settings

	public static final String PROJECTS_TRANS_JPATH1;
	/**
	 * Each *_JPATH1 is "$." followed by the list key of an API response. Each *_JPATH2 is the
	 * field projection that getPath builds from the matching "fields" mapping.
	 */
	public static final String PROJECTS_TRANS_JPATH2;
	static {
		// Lookup tries the version-specific key first. Its default argument is the unversioned
		// key, whose own default is a literal. The version part comes from the API version passed
		// through Utils.replaceAll with "." and "_".
		Map<String, Object> identityMap = Ason.loadProperties("identityDbMapping.json");
		String identityVer = Utils.replaceAll(IDENTITY_API_VER, ".", "_");
		// For example, a list key of "projects" gives "$.projects".
		PROJECTS_TRANS_JPATH1 = "$." + Ason.getStr(identityMap, "projects." + identityVer + ".list", Ason.getStr(identityMap, "projects.list", "projects"));
		// When neither fields mapping exists, getPath receives null and returns "", so JPATH2 is
		// empty.
		PROJECTS_TRANS_JPATH2 = getPath(Ason.getObj(identityMap, "projects." + identityVer + ".fields",
				Ason.getObj(identityMap, "projects.fields", null)));
	}
	
	public static final String SERVERS_TRANS_JPATH1;
	public static final String SERVERS_TRANS_JPATH2;
	public static final String SERVERACTIONS_TRANS_JPATH1;
	public static final String SERVERACTIONS_TRANS_JPATH2;
	public static final String VOLUME_TRANS_JPATH1;
	public static final String VOLUME_TRANS_JPATH2;
	public static final String FLAVORS_TRANS_JPATH1;
	public static final String FLAVORS_TRANS_JPATH2;
	public static final String IMAGES_TRANS_JPATH1;
	public static final String IMAGES_TRANS_JPATH2;
	
	/**
	 * Orders maps by their "starttime" value. Every map must hold a Long under that key: a missing
	 * one throws NullPointerException when unboxed, and any other type throws ClassCastException.
	 * transformInstanceAction produces this form.
	 */
	public static final Comparator<Map<String, Object>> SORT_BY_STARTTIME_ASC = (o1, o2) -> {
			Long d1 = (Long) o1.get("starttime");
			Long d2 = (Long) o2.get("starttime");
			return compareLong(d1, d2);
	};
		
	

	static {

		// Static blocks run in source order. This one fills the server, server-action, flavor and
		// image paths from the compute mapping, keyed by the compute API version. Note the default
		// list key "serverActions" differs from its mapping key.
		Map<String, Object> computeMap = Ason.loadProperties("computeDbMapping.json");
		String computeVer = Utils.replaceAll(COMPUTE_API_VER, ".", "_");
		SERVERS_TRANS_JPATH1 = "$." + Ason.getStr(computeMap, "servers." + computeVer + ".list", Ason.getStr(computeMap, "servers.list", "servers"));
		SERVERS_TRANS_JPATH2 = getPath(Ason.getObj(computeMap, "servers." + computeVer + ".fields",
				Ason.getObj(computeMap, "servers.fields", null)));

		SERVERACTIONS_TRANS_JPATH1 = "$." + Ason.getStr(computeMap, "serveractions." + computeVer + ".list", Ason.getStr(computeMap, "serveractions.list", "serverActions"));
		SERVERACTIONS_TRANS_JPATH2 = getPath(Ason.getObj(computeMap, "serveractions." + computeVer + ".fields",
				Ason.getObj(computeMap, "serveractions.fields", null)));

		FLAVORS_TRANS_JPATH1 = "$." + Ason.getStr(computeMap, "flavors." + computeVer + ".list", Ason.getStr(computeMap, "flavors.list", "flavors"));
		FLAVORS_TRANS_JPATH2 = getPath(Ason.getObj(computeMap, "flavors." + computeVer + ".fields",
				Ason.getObj(computeMap, "flavors.fields", null)));

		IMAGES_TRANS_JPATH1 = "$." + Ason.getStr(computeMap, "images." + computeVer + ".list", Ason.getStr(computeMap, "images.list", "images"));

		IMAGES_TRANS_JPATH2 = getPath(Ason.getObj(computeMap, "images." + computeVer + ".fields",
				Ason.getObj(computeMap, "images.fields", null)));
		
		// Volume paths come from a separate mapping file and are keyed by the cinder API version
		// rather than the compute one.
		Map<String, Object> cinderMap = Ason.loadProperties("cinderDbMapping.json");
		String cinderVer = Utils.replaceAll(CINDER_API_VER, ".", "_");
		VOLUME_TRANS_JPATH1 = "$." + Ason.getStr(cinderMap, "volumes." + cinderVer + ".list", Ason.getStr(cinderMap, "volumes.list", "volumes"));
		
		VOLUME_TRANS_JPATH2 = getPath(Ason.getObj(cinderMap, "volumes." + cinderVer + ".fields",
				Ason.getObj(cinderMap, "volumes.fields", null)));			
		

	}

	
	static final String BILLS_TABLE_PREFIX = Env.getEnv("BILLS_TABLE_PREFIX", "bills_");
	/**
	 * getMonthAndYear lowercases the result, so table names read like "bills_mar_" followed by the
	 * four-digit year. The month abbreviation comes from the default locale.
	 */
	static final DateTimeFormatter BILLS_TABLE_SUFFIX = DateTimeFormatter.ofPattern("MMM_yyyy");

	/**
	 * Epoch milliseconds before which nothing is billed. getDefaultRange moves a range start
	 * forward to this value. The default of -1 is earlier than any real start, so it never clamps.
	 */
	static Long BILLING_GO_LIVE  = Long.parseLong(Env.getEnv("BILLS_EPOCH", "-1"));

	/**
	 * Shared completion callback. onFinish logs every error it receives and then throws only the
	 * first one, wrapped in IllegalStateException. A null or empty list returns normally.
	 */
	public static final  AsyncListener ASYNC_LISTENER = new AsyncListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onFinish(List<Throwable> errors) throws HttpResponseException {
			if(!NullCheck.isNullOrEmpty(errors)) {
				for(Throwable t: errors) {
					logger.error("Error on Sync", t);
				}
				throw new IllegalStateException(errors.get(0));
			}
		}
	};

	/**
	 * Raw command-line arguments read by every flag getter. It stays null until setARGS runs.
	 */
	static String ARGS[];

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through the
	 * getters.
	 */
	public static void setARGS(String[] args) {
		ARGS = args;
	}
	
	/**
	 * Each value must be a map with optional "classifier", "filter", "subtypes" and "bill"
	 * entries. A price type without subtypes yields one PriceDefinition; one with subtypes
	 * ["a","b"] yields two, one per subtype. The two constructors take filter and classifier in
	 * different positions. List order follows the input map's iteration order, and the returned
	 * list cannot be modified.
	 */
	public static List<PriceDefinition> getPriceDefinitions(Map<String, Object> priceDefinitions) {
		List<PriceDefinition> list = new ArrayList<>();
		priceDefinitions.forEach((priceType, priceTypeDef) -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> def = (Map<String, Object>) priceTypeDef;
			String classifier = (String) def.get("classifier");
			String filter = (String) def.get("filter");
			@SuppressWarnings("unchecked")
			List<String> subtypes = (List<String>) def.get("subtypes");
			
			@SuppressWarnings("unchecked")
			Map<String, Object> billDef = (Map<String, Object>) def.get("bill");
					
			if (NullCheck.isNullOrEmpty(subtypes)) {
				list.add(new PriceDefinition(priceType, filter, classifier, billDef));
			} else {
				subtypes.forEach(st -> {
					list.add(new PriceDefinition(priceType, st, filter, classifier, billDef));
				});
			}
		});
		return Collections.unmodifiableList(list);
	}

	public static String getMonthAndYear(LocalDateTime time) {
		return time.format(BILLS_TABLE_SUFFIX).toLowerCase();
	}
	
	/**
	 * The epoch is read in DEFAULT_TIME_ZONE, so an instant just after midnight on the first of a
	 * month in that zone names the new month even where UTC still shows the old one.
	 */
	public static String getMonthAndYear(long time) {
		LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), DEFAULT_TIME_ZONE.toZoneId());
		return getMonthAndYear(localDateTime);
		
	}
	
	public static String getBillName(LocalDateTime time) {
		return BILLS_TABLE_PREFIX + getMonthAndYear(time);
	}
	
	/**
	 * The name comes from the range end only, so a range spanning two months names the later one.
	 */
	public static String getBillName(Range defaultRange) {
		return BILLS_TABLE_PREFIX + getMonthAndYear(defaultRange.endTime);
	}


	/**
	 * Lets getRanges build any result type from a source record and its computed sub-range.
	 * createPriceRange uses it to make PriceRange objects.
	 */
	public interface RangeFactory<T> {
		T create(Map<String, Object> obj, Range range);
	}
	/**
	 * filterBy must be sorted ascending by a Long "timestamp" and is emptied from the end as it is
	 * read. Records are walked newest first, and each one covers [its timestamp, start of the next
	 * newer record), with the newest ending at defaultRange.endTime. The walk stops at the first
	 * record older than defaultRange.startTime. If filterBy starts empty, the factory is called
	 * with a null record.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getRanges(List<Map<String, Object>> filterBy, Range defaultRange, boolean fillRange, RangeFactory<T> factory) {
		List<T> list = new ArrayList<>(filterBy.size());
		Map<String, Object> mostRecent = null;
		long rangeEnd = defaultRange.endTime; 
		long timestamp = 0;
		Map<String, Object> entry = null;
		Map<String, Object> lastAdded = null;
		Range lastRangeAdded = null;
		while (!filterBy.isEmpty()) {
			//The following is to traverse from max timestamp to min timestamp.
			entry = filterBy.remove(filterBy.size() - 1);
			if (mostRecent == null)
				mostRecent = entry;
			timestamp = (long) entry.get("timestamp");
			// This record and any older ones can only matter for the gap before the oldest record
			// inside the range; the checks below handle that gap.
			if (defaultRange.startTime > timestamp) {
				break;
			}
			lastRangeAdded = new Range(timestamp, rangeEnd);
			list.add(factory.create(entry, lastRangeAdded));
			rangeEnd = timestamp;
			lastAdded = entry;

		}
		// If every record is older than the range (for example timestamps 50 and 80 against
		// [100,200]), the newest one covers the whole range.
		if (list.isEmpty()) {
			list.add(factory.create(mostRecent, defaultRange));
		} else if (lastRangeAdded.startTime > defaultRange.startTime && timestamp < defaultRange.startTime) {
			// An older record exists, so it covers the gap. For example, range [100,200] with
			// timestamps 50, 120, 150 gives [150,200] and [120,150], and then record 50 gets
			// [100,120].
			list.add(factory.create(entry, new Range(defaultRange.startTime, lastRangeAdded.startTime)));
		} else if (fillRange && lastRangeAdded.startTime > defaultRange.startTime) {
			// No record predates the range. With fillRange, the oldest record is stretched back to
			// the range start instead of leaving a gap: timestamps 120 and 150 against [100,200]
			// turn [120,150] into [100,150].
			list.remove(list.size() - 1);
			list.add(factory.create(lastAdded, new Range(defaultRange.startTime, lastRangeAdded.endTime)));
		}
		// Entries were added newest first; reversing puts them in ascending time order.
		Collections.reverse(list);
		return Collections.unmodifiableList(list);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) {
		return (Map<String, Object>) ASON.fromJson(json);
	}
	
	public static String toJson(Object obj) {
		return ASON.toJson(obj);
	}
	
	public static String prettyJson(Object obj) {
		return ASON.prettyJson(obj);
	}

	/**
	 * Shallow copy into a HashMap: nested values stay shared with the Document. A null document
	 * gives null.
	 */
	public static Map<String, Object> toMap(Document document) {
		if(document == null)
			return null;
		Map<String, Object> map = new HashMap<>(document.size());
		document.forEach((key, value) -> {
			map.put(key, value);
		});
		return map;
	}

	/**
	 * Two maps count as equal when their JSON forms match after dropping "batchupdated" and "_id".
	 * Copies are made, so the caller's maps keep those keys. Two nulls (or the same reference)
	 * compare equal; one null compares unequal.
	 */
	public static boolean compare(Map<String, Object> map1, Map<String, Object> map2) {
		if (map1 == map2) {
			return true;
		}
		if (map1 != null && map2 != null) {
			Map<String, Object> cmap1 = new HashMap<>(map1);
			cmap1.remove("batchupdated");
			cmap1.remove("_id");
			Map<String, Object> cmap2 = new HashMap<>(map2);
			cmap2.remove("batchupdated");
			cmap2.remove("_id");
			String json1 = ASON.toJson(cmap1);
			String json2 = ASON.toJson(cmap2);
			return json1.equals(json2);
		} else {
			return false;
		}
	}

	/**
	 * A month of 0 or less wraps once into the previous year: 0 becomes December and -1 becomes
	 * November. A value of -12 or lower stays out of range, and LocalDateTime.of throws. The year
	 * comes from the system clock's LocalDateTime.now(). If the current time is less than
	 * BILLS_CYCLE_THRESHOLD past that month's start, or before it, the previous month is returned.
	 * For example, month 3 at two minutes past its start gives month 2.
	 */
	static LocalDateTime getLocalDateTime(int month, long currentTimeMillis) {
		int year = LocalDateTime.now().getYear();
		if(month < 1) {
			year--;
			month += 12;
		}
		LocalDateTime monthStart = LocalDateTime.of(year, month, 1, 0, 0, 0);
		long time = monthStart.atZone(DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();
		if(currentTimeMillis - time < BILLS_CYCLE_THRESHOLD) {
			month--;
			if (month < 1) {
				return LocalDateTime.of(year-1, 12, 1, 0, 0, 0);
			} else {
				return LocalDateTime.of(year, month, 1, 0, 0, 0);
			}
		} else {
			return monthStart;
		}
		
	}
	
	/**
	 * True when the current month, in DEFAULT_TIME_ZONE, is the one right after the range end's
	 * month and fewer than BILLS_CYCLE_THRESHOLD milliseconds have passed since range.endTime. For
	 * example, a range ending at 23:59:59 on the last day, checked three minutes later, qualifies.
	 * The December-to-January case also requires the years to differ by exactly one.
	 */
	public static boolean isRunningAtMonthEnd(Range range, long currentTimeMillis) {

		LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(currentTimeMillis),
				DEFAULT_TIME_ZONE.toZoneId());
		LocalDateTime endTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(range.endTime),
				DEFAULT_TIME_ZONE.toZoneId());
		int currMonth = localDateTime.getMonthValue();
		int rangeEndMonth = endTime.getMonthValue();
		boolean withInThreshold = currentTimeMillis - range.endTime < BILLS_CYCLE_THRESHOLD;
		
		return (((currMonth == 1) && (rangeEndMonth == 12) && (localDateTime.getYear() - endTime.getYear() == 1))
				|| ((currMonth - rangeEndMonth) == 1)) && withInThreshold;

	}
	
	public static LocalDateTime getLocalDateTime(long epoch) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(epoch), DEFAULT_TIME_ZONE.toZoneId());
	}
	
	public static LocalDateTime getLocalDateTime() {
		return getLocalDateTime(BillingUtils.getCurrentEpoch());
	}
	
	public static int getCurrentMonth() {
		return getLocalDateTime().getMonthValue();
	}

	/**
	 * Offset from the machine zone to the billing zone, both counting their DST amount.
	 * getDSTSavings reports a zone's DST amount whether or not DST is in effect right now. With
	 * both zones at the default "IST" this is 0; a billing zone one hour ahead of the machine zone
	 * gives 3,600,000.
	 */
	static final long TIME_ZONE_OFFSET = DEFAULT_TIME_ZONE.getRawOffset() + DEFAULT_TIME_ZONE.getDSTSavings() - DEFAULT_MACHINE_ZONE.getRawOffset() - DEFAULT_MACHINE_ZONE.getDSTSavings();

	/**
	 * System time shifted by TIME_ZONE_OFFSET; getLocalDateTime() and getCurrentMonth build on
	 * this value.
	 */
	public static long getCurrentEpoch() {
		return System.currentTimeMillis() + TIME_ZONE_OFFSET;
	}
	
	/**
	 * The start is the first instant of the month chosen by getLocalDateTime(int, long), in
	 * DEFAULT_TIME_ZONE. When that month matches the system clock's current month and year, the
	 * range ends at currentTimeMillis. Otherwise it ends at 23:59:59 on the month's last day, for
	 * example the 28th for a non-leap February. Last, the start is clamped forward to
	 * BILLING_GO_LIVE.
	 */
	public static Range getDefaultRange(int month, long currentTimeMillis) {
		LocalDateTime monthStart = getLocalDateTime(month, currentTimeMillis);
		long start = monthStart.atZone(DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();
		long end = 0;
		LocalDateTime now = LocalDateTime.now();
		if (monthStart.getMonthValue() == now.getMonthValue() && monthStart.getYear() == now.getYear()) {
			end = currentTimeMillis;
		} else {
			LocalDate initial = LocalDate.of(monthStart.getYear(), monthStart.getMonthValue(), monthStart.getDayOfMonth());
			LocalDate lastDay = initial.with(TemporalAdjusters.lastDayOfMonth());
			LocalDateTime monthEnd = LocalDateTime.of(monthStart.getYear(), monthStart.getMonthValue(), lastDay.getDayOfMonth(), 23, 59, 59);
			end = monthEnd.atZone(DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();
		}
		if(BILLING_GO_LIVE > start) {
			return new Range(BILLING_GO_LIVE, end);
		}
		return new Range(start, end);
	}

	public static String format(LocalDateTime date) {
		if(date == null) {
			return null;
		}
		// ISO_LOCAL_DATE_TIME always prints seconds for a LocalDateTime and adds a fraction only
		// when nanos are non-zero, so cutting to 19 characters leaves "yyyy-MM-ddTHH:mm:ss" at
		// second precision.
		return date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19);
	}

	public static String format(Date date) {
		if(date == null) {
			return null;
		}
		return format(LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), DEFAULT_TIME_ZONE.toZoneId()));
	}


	/**
	 * Finds "-users" in any letter case and splits the next argument on commas, trimming each
	 * name: "-users a, b" gives ["a","b"]. A "-users" in last position has no value, so the loop
	 * stops one short of the end and the method returns null.
	 */
	public static String[] getUsers() {
		if(NullCheck.isNullOrEmpty(ARGS))
			return null;
		String[] args = ARGS;
		for(int i = 0; i < args.length - 1; i++) {
			if(args[i].equalsIgnoreCase("-users")) {
				String[] split = args[i + 1].split(",");
				String[] userNames = new String[split.length];
				for(int j = 0; j < split.length; j++) {
					userNames[j] = split[j].trim();
				}
				return userNames;
			} 
		}
		return null;
	}
	
	/**
	 * Takes every argument after "-tenants" up to the next one starting with "-" or the end of the
	 * array, and parses each as two comma-separated parts. A flag that comes right after
	 * "-tenants" gives an empty list; a malformed entry throws from parse.
	 */
	public static List<TenantFilter> getTenantFilters() {
		if(NullCheck.isNullOrEmpty(ARGS))
			return null;
		String[] args = ARGS;
		for(int i = 0; i < args.length - 1; i++) {
			if(args[i].equalsIgnoreCase("-tenants")) {
				List<TenantFilter> list = new ArrayList<>();
				int j = i+1;
				while(true) {
					if(args[j].startsWith("-")) {
						break;
					} else {
						list.add(parse(args[j++]));
					}
					if(j == args.length)
						break;
				}
				return list;
			} 
		}
		return null;
	}

	public static String getOutFile() {
		return getParameter(ARGS, "-out");
	}
	
	public static String getInFile() {
		return getParameter(ARGS, "-in");
	}

	public static String getData() {
		return getParameter(ARGS, "-data");
	}

	/**
	 * Returns the argument after the first case-insensitive match of the token, even if that
	 * argument itself starts with "-". It returns null when there are no arguments or the token is
	 * missing.
	 */
	private static String getParameter(String[] args, String token) {
		if(NullCheck.isNullOrEmpty(args)) {
			return null;
		}
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equalsIgnoreCase(token)) {
				return args[i + 1];
			}
		}
		return null;
	}


	/**
	 * The boolean flags here and below are false when absent and true only for "true" in any
	 * letter case; getEnableUserRoles returns its default when absent.
	 */
	public static boolean getArchive() {
		String d = getParameter(ARGS, "-archive");
		if(d == null)
			return false;
		return Boolean.parseBoolean(d);
	}
	
	public static boolean getReset() {
		String d = getParameter(ARGS, "-reset");
		if(d == null)
			return false;
		return Boolean.parseBoolean(d);
	}
	
	public static boolean getPurge() {
		String d = getParameter(ARGS, "-purge");
		if(d == null)
			return false;
		return Boolean.parseBoolean(d);
	}
	
	public static boolean getDelta() {
		String d = getParameter(ARGS, "-delta");
		if(d == null)
			return false;
		return Boolean.parseBoolean(d);
	}
	
	public static boolean getEnableUserRoles(boolean defval) {
		String d = getParameter(ARGS, "-userroles");
		if(d == null)
			return defval;
		return Boolean.parseBoolean(d);
	}
	
	public static PricingFilter getPricingFilter() {
		return new PricingFilter(ARGS);
	}
	
	/**
	 * Uptime in hours of the overlap between the record's created..deletedbybatchat span and r. A
	 * missing created uses r.startTime and a missing deletion uses r.endTime. For example, r = [0,
	 * 7,200,000] with created 1,800,000 gives 5,400,000 / 3,600,000 = 1.5. An empty or null map
	 * gives 0.
	 */
	public static double getUpTime(Map<String, Object> volume, Range r) {
		if (NullCheck.isNullOrEmpty(volume)) {
			return 0;
		}
		Long st = (Long) volume.get("created");
		if (st == null) {
			st = r.startTime;
		} else if (st < r.startTime) {
			st = r.startTime;
		}
		Long et = (Long) volume.get("deletedbybatchat");
		if (et == null) {
			et = r.endTime;
		} else if (et > r.endTime) {
			et = r.endTime;
		}
		long diff = et - st;
		return diff / ONE_HOUR_IN_MILLISECS;
	}
	
	public static boolean hasNativeId(String name) {
		if(NullCheck.isNullOrEmpty(name)) {
			return false;
		}
		for(String nic: NATIVE_ID_COLLECTIONS) {
			if(name.startsWith(nic)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds ".{'v1->k1','v2->k2'}" from the mapping's entries in iteration order. For example,
	 * {"id":"uuid"} becomes ".{'uuid->id'}". A null or empty mapping gives "".
	 */
	static String getPath(Map<String, Object> apiMapping) {
		if (NullCheck.isNullOrEmpty(apiMapping)) {
			return "";
		}

		StringBuilder pathBuilder = new StringBuilder(".{");
		int i = 0;
		for (Entry<String, Object> e : apiMapping.entrySet()) {
			if (i == 0) {
				pathBuilder.append("'").append(e.getValue()).append("->").append(e.getKey()).append("'");
			} else {
				pathBuilder.append(",'").append(e.getValue()).append("->").append(e.getKey()).append("'");
			}
			i++;
		}
		pathBuilder.append("}");

		return pathBuilder.toString();
	}
	
	/**
	 * Expects map.cloud to map each cloud to a map whose "projects" entry maps domain ids to lists
	 * of project maps. For each cloud it collects the String "id" values into a set, so duplicates
	 * collapse, and clouds with no ids are left out of the result.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Collection<String>> getProjectIdsByCloud(Map<String, Object> map) {			
		Map<String, Collection<String>> idsByCloud = new HashMap<>();
		Map<String, Map<String, Object>> clouds = (Map<String, Map<String, Object>>) map.get("cloud");
		clouds.forEach((cloud, cloudMap) -> {
			Collection<String> projectIds = new HashSet<>();
			Map<String, List<Map<String, Object>>> projects = (Map<String, List<Map<String, Object>>>) cloudMap.get("projects");
			if(!NullCheck.isNullOrEmpty(projects)) {
				projects.forEach((domainId, domainProjects) -> {
					if(!NullCheck.isNullOrEmpty(domainProjects)) {
						domainProjects.forEach((domainProject) -> {
							Object idObj = domainProject.get("id");
							if(idObj != null) {
								projectIds.add((String)idObj);
							}
						});
					}
					
				});
			}
			if(!NullCheck.isNullOrEmpty(projectIds)) {
				idsByCloud.put(cloud, projectIds);				
			}
		});
		return idsByCloud;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "active" is not chargeable.
	 */
	public static boolean isChargeableStatus(String status) {
		return status != null && ("ACTIVE".equals(status) || "PAUSED".equals(status) || "RESIZE".equals(status) || "SUSPENDED".equals(status));
	}
	
	/**
	 * Returns the first document as a map, or null when there is none. The try-with-resources
	 * closes the cursor either way and drops any remaining documents.
	 */
	public static Map<String, Object> getAnObject(MongoCursor<Document> cursor) {
		Map<String, Object> map = null;
		try (MongoCursor<Document> cursorToClose = cursor) {
			if (cursor.hasNext()) {
				map = BillingUtils.toMap(cursor.next());
			}
		}
		return map;
	}
	
	/**
	 * Keys each document by its "_id" cast to String, so a non-String id throws
	 * ClassCastException. A repeated id keeps the later document. count only sizes the map, and
	 * the cursor is closed afterwards.
	 */
	public static Map<String, Map<String, Object>> fetchAll(MongoCursor<Document> cursor, long count) {
		Map<String, Map<String, Object>> available = new HashMap<>((int) count);
		try (MongoCursor<Document> cursorToClose = cursor) {
			while (cursor.hasNext()) {
				Document next = cursor.next();
				String id = (String) next.get("_id");
				available.put(id, toMap(next));
			}
		}
		return available;
	}
	
	/**
	 * Missing parent directories and a new file are created with DEFAULT_FILE_PERMISSIONS, which
	 * needs a POSIX file system. An existing path, with a symbolic link counted as existing,
	 * throws unless overwrite is set. With overwrite the path is returned untouched, not emptied.
	 * IO failures are logged and rethrown as IllegalStateException.
	 */
	public static Path createFile(String fileName, boolean overwrite) {
		Path path = Paths.get(fileName);
		Path parent = path.getParent();
		if (parent != null && Files.notExists(parent)) {
			try {
				Files.createDirectories(parent, PosixFilePermissions
						.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			} catch (IOException e) {
				logger.error("Creating path " + fileName, e);
				throw new IllegalStateException(e);
			}
		}
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			if (!overwrite) {
				throw new IllegalStateException("File " + fileName +" already exists!");
			}
		} else {
			try {
				Files.createFile(path, PosixFilePermissions
						.asFileAttribute(PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS)));
			} catch (IOException e) {
				logger.error("Error in Creating file " + fileName, e);
				throw new IllegalStateException(e);
			}
		}
		return path;
	}
	
	/**
	 * Output looks like "yyyy-MM-dd HH:mm:ss" followed by a zone name; the static block below sets
	 * the zone to DEFAULT_TIME_ZONE.
	 */
	static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
	
	static {
		DATE_FORMAT.setTimeZone(DEFAULT_TIME_ZONE);
	}
	
	public static String format(long date) {
		return DATE_FORMAT.format(date);
	}  
	
    /**
     * Parses an xsd:dateTime string and sets tZone on the calendar before reading the Date. An
     * unparseable string makes parseDateTime throw IllegalArgumentException.
     */
    public static Date convertISO8601(String d, TimeZone tZone) {
        Calendar calendar = DatatypeConverter.parseDateTime(d);
        calendar.setTimeZone(tZone);
        return calendar.getTime();
    }
    
    /**
     * Returns -1, 0 or 1 from the sign of t1 - t2.
     */
    public static int compareLong(long t1, long t2) {
    	long l = t1 - t2;
	    if (l < 0) {
	        return -1;
	    } else if (l > 0) {
	        return 1;
	    } else {
	        return 0;
	    }
    }
    
    /**
     * Changes the given map in place and returns it, overwriting any existing batchupdated, cloud
     * and status values.
     */
    public static Map<String, Object> transformProject(Map<String, Object> project, long time, String cloud, TimeZone timeZone) {
    	project.put("batchupdated", time);
    	project.put("cloud", cloud);
    	project.put("status", "ACTIVE");
    	return project;
    }
    
    /**
     * Replaces the ISO-8601 "created" and "updated" strings with epoch milliseconds. Each key is
     * removed first, so a missing one stays missing. The values must still be Strings: running
     * this twice on one map throws ClassCastException on the Long left by the first run.
     */
    public static Map<String, Object> transformVolume(Map<String, Object> volume, long time, String cloud, TimeZone timeZone) {
    	volume.put("batchupdated", time);    	
    	volume.put("cloud", cloud);
    	String created = (String) volume.remove("created");
    	if(created != null) {
    		Date converted = convertISO8601(created, timeZone);
    		if(converted != null) {
    			volume.put("created", converted.getTime());
    		}
    	}
	
    	String updated = (String) volume.remove("updated");
    	if(updated != null) {
    		Date converted = convertISO8601(updated, timeZone);
    		if(converted != null) {
    			volume.put("updated", converted.getTime());
    		}
    	}
    	return volume;
    }
    
    
    /**
     * Same conversion as transformVolume, applied to updated, created and launchedat.
     */
    public static Map<String, Object> transformInstance(Map<String, Object> server, long time, String cloud, TimeZone timeZone) {
    	server.put("batchupdated", time);
    	server.put("cloud", cloud);
    	String updated = (String) server.remove("updated");
    	if(updated != null) {
    		Date converted = convertISO8601(updated, timeZone);
    		if(converted != null) {
    			server.put("updated", converted.getTime());
    		}
    	}
    	
    	String created = (String) server.remove("created");
    	if(created != null) {
    		Date converted = convertISO8601(created, timeZone);
    		if(converted != null) {
    			server.put("created", converted.getTime());
    		}
    	}
    	
    	String launchedat = (String) server.remove("launchedat");
    	if(launchedat != null) {
    		Date converted = convertISO8601(launchedat, timeZone);
    		if(converted != null) {
    			server.put("launchedat", converted.getTime());
    		}
    	}
    	return server;
    }

    /**
     * Turns the action's "starttime" string into epoch milliseconds, the Long form that
     * SORT_BY_STARTTIME_ASC reads.
     */
    public static Map<String, Object> transformInstanceAction(Map<String, Object> action, TimeZone timeZone) {           	
    	String created = (String) action.remove("starttime");
    	if(created != null) {
    		Date converted = convertISO8601(created, timeZone);
    		if(converted != null) {
    			action.put("starttime", converted.getTime());
    		}
    	}
    	return action;
    }

	/**
	 * When imageid is null or empty, it is taken from instanceFromVolume by instance id. That
	 * lookup may itself be null, and the null is then stored.
	 */
	public static Map<String, Object> setEmptyImage(Map<String, Object> server, Map<String, String> instanceFromVolume) {
		String imageId = (String)server.get("imageid");
		String id = (String)server.get("id");
		if(NullCheck.isNullOrEmpty(imageId)) {
			final String imgId = instanceFromVolume.get(id);
			debug("Image is null for instance {} set to {}", () -> id, () -> imgId);
			server.put("imageid", imgId);
		}
		return server;
	}

	/**
	 * The container listing matches by prefix, so any container whose name starts with
	 * containerName counts as present and none is created. A created container is private. Paths
	 * that are neither regular files nor directories are skipped.
	 */
	public static void uploadToCloud(OSClient.OSClientV3 client, final String containerName, final Collection<Path> files, final boolean purgeAfter) {
		// A null or empty collection returns before any storage call.
		if(NullCheck.isNullOrEmpty(files)) {
			return;
		}
		List<? extends SwiftContainer> containerList = client.objectStorage().containers()
				.list(ContainerListOptions.create().startsWith(containerName));
		if(NullCheck.isNullOrEmpty(containerList)) {
			logger.info("Created container {}", containerName);
			client.objectStorage().containers().create(containerName);
		}
		
		// Top-level regular files are stored under their bare file name, so two files with the
		// same name from different folders get the same object name.
		files.forEach(p->{
			if(Files.isRegularFile(p)) {
				Path fileName = p.getFileName();
				if(fileName != null) {
					uploadAFile(client, containerName, p, fileName.toString(), purgeAfter);
				}
			} else if(Files.isDirectory(p)) {
				uploadADirectory(client, containerName, p, purgeAfter);
			}
		});			
		
	}

	/**
	 * The upload runs before any deletion, so if put throws, the local file is kept. A failed
	 * delete is only logged.
	 */
	public static void uploadAFile(OSClient.OSClientV3 client, final String containerName, Path p, String name, final boolean purgeAfter) {
		client.objectStorage().objects().put(containerName, name, Payloads.create(p.toFile()));
		debug("Uploaded file {} to container {} ObjectName {} ", () -> p, () -> containerName, () -> name);
		if(purgeAfter) {
			debug("Deleting file {} ", () -> p);
			try {
				Files.deleteIfExists(p);
			} catch (IOException e) {
				logger.error("Unable to delete file " + p, e);
			}
		}
	}

	/**
	 * Object names are paths relative to basePath: with base /a/b, the file /a/b/c/d.txt becomes
	 * "c/d.txt", using the platform separator. With purgeAfter, each directory, basePath included,
	 * is deleted after its contents. A directory still holding a skipped or failed file cannot be
	 * deleted; that error is logged.
	 */
	public static void uploadADirectory(final OSClient.OSClientV3 client, final String containerName, final Path basePath, final boolean purgeAfter) {
		
		final String base = basePath.toString();
		try {
			Files.walkFileTree(basePath, new FileVisitor<Path>() {
			    @Override
			    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			    	debug("Uploaded directory {}", () -> dir);
					if(purgeAfter) {
						try {
							Files.deleteIfExists(dir);
						} catch (IOException e) {
							logger.error("Unable to delete directory " + dir, e);
						}
					}
			        return FileVisitResult.CONTINUE;
			    }
			 
			    @Override
			    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			        return FileVisitResult.CONTINUE;
			    }
			 
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			        // Links are not followed during the walk, so a symbolic link arrives with its
			        // own attributes, is not a regular file, and is skipped.
			        if(attrs.isRegularFile()) {
			        	String name = file.toString();			        	
			        	uploadAFile(client, containerName, file, name.substring(base.length()+1), purgeAfter);			        	
			        } else {
						debug("Ignored file {}", () -> file);
			        }
			        return FileVisitResult.CONTINUE;
			    }
			 
			    @Override
			    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					logger.error("Unable to upload file {}", file);
			        return FileVisitResult.CONTINUE;
			    }
			});
		} catch (IOException e) {
			logger.error("Error uploading ::", e);
		}
		
	}

	/**
	 * Keeps only price definitions whose classifier occurs as a substring of the classifier
	 * argument (String.contains). Their PriceRanges are grouped under the formatted start and end
	 * times joined together, at second precision in DEFAULT_TIME_ZONE, so ranges with the same
	 * bounds share one list. The outer map cannot be modified; the inner lists can.
	 */
	public static Map<String, List<PriceRange>> groupByDates(Map<PriceDefinition, List<PriceRange>> priceRanges,
			String classifier) {
		Map<String, List<PriceRange>> groupByDates = new HashMap<>(priceRanges.size());
		priceRanges.forEach((pd, prList) -> {
			if (classifier.contains(pd.getClassifier()))
				prList.forEach(pricing -> {
					Range r = pricing.getRange();
					String start = BillingUtils.format(new Date(r.startTime));
					String end = BillingUtils.format(new Date(r.endTime));
					final String key = start + end;
					List<PriceRange> list = groupByDates.get(key);
					if (list == null) {
						list = new ArrayList<PriceRange>();
						groupByDates.put(key, list);
					}
					list.add(pricing);
				});
		});
		return Collections.unmodifiableMap(groupByDates);
	}

	/**
	 * An empty list is logged and adds nothing. A single record's price applies to the whole
	 * default range, whatever its timestamp. Several records go through getRanges with fillRange
	 * set, which empties filterBy. Prices are parsed from Strings with Float.parseFloat, so a
	 * non-numeric value throws NumberFormatException.
	 */
	public static void createPriceRange(Map<PriceDefinition, List<PriceRange>> ranges, Range defaultRange, final String type,
			List<Map<String, Object>> filterBy, String subType, final PriceDefinition pd) {
		if (NullCheck.isNullOrEmpty(filterBy)) {
			logger.info("Ignoring price type {}", type);
		} else {			
			if (filterBy.size() == 1) {
				List<PriceRange> list = new ArrayList<>(1);
				float price = Float.parseFloat((String) filterBy.get(0).get("price"));
				list.add(new PriceRange(pd, price, defaultRange));
				ranges.put(pd, Collections.unmodifiableList(list));
			} else {					
				ranges.put(pd, Collections.unmodifiableList(BillingUtils.getRanges(filterBy, defaultRange, true,
						new BillingUtils.RangeFactory<PriceRange>() {
							@Override
							public PriceRange create(Map<String, Object> obj, Range range) {
								float price = Float.parseFloat((String) obj.get("price"));
								return new PriceRange(pd, price, range);
							}
						})));
			}
		}
	}

	/**
	 * Groups tenant ids by cloud, keeping filter order and any duplicates.
	 */
	public static Map<String, Collection<String>> groupByCloud(Collection<TenantFilter> filters) {
		Map<String, Collection<String>> map = new HashMap<>();
		for (TenantFilter tf : filters) {
			String cloud = tf.getCloud();
			Collection<String> list = map.get(cloud);
			if (list == null) {
				list = new ArrayList<>();
				map.put(cloud, list);
			}
			list.add(tf.getId());
		}
		return map;
	}

	/**
	 * The value must split into exactly two comma-separated parts. "a,b,c" throws, and so does
	 * "a,", because split drops the trailing empty part. A null or empty value gives null.
	 */
	public static TenantFilter parse(String v) {
		if (NullCheck.isNullOrEmpty(v))
			return null;
		String[] split = v.split(",");
		if (split.length != 2) {
			throw new IllegalArgumentException("Invalid -tenants parameter - " + v);
		}
		return new TenantFilter(split[0], split[1]);
	}

	/**
	 * For each configured price type, records are filtered either as one flat list (no subtypes)
	 * or grouped per subtype definition. Each resulting list is then turned into PriceRanges over
	 * the configuration's default range.
	 */
	public static Map<PriceDefinition, List<PriceRange>> getPriceRanges(final Configuration configuration,
			Map<String, Map<String, Object>> available) {
		Map<PriceDefinition, List<PriceRange>> ranges = new HashMap<>(10);
		Range defaultRange = configuration.getDefaultRange();
		Map<String, Object> priceDefinitionMaps = configuration.getPriceDefinitionMap();
		priceDefinitionMaps.forEach((priceType, priceDefinitionObj) -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> priceDefinitionMap = (Map<String, Object>) priceDefinitionObj;
			@SuppressWarnings("unchecked")
			List<String> subtypes = (List<String>) priceDefinitionMap.get("subtypes");

			if (NullCheck.isNullOrEmpty(subtypes)) {
				createPriceRange(ranges, defaultRange, priceType, filterByPriceWithoutSubtypes(available, priceType),
						null, configuration.getPriceDef(priceType));
			} else {
				filterByPriceTypeWithSubtypes(available, priceType, configuration).forEach((pd, list) -> {
					createPriceRange(ranges, defaultRange, priceType, list, pd.getSubType(), pd);
				});
			}
		});
		return Collections.unmodifiableMap(ranges);
	}

	/**
	 * Ascending "timestamp" order, which getRanges needs. Every record must hold a Long timestamp.
	 */
	static final Comparator<Map<String, Object>> PRICES_SORT_BY_TIMESTAMP_ASC = (o1, o2) -> {
		Long l1 = (Long) o1.get("timestamp");
		Long l2 = (Long) o2.get("timestamp");
		return compareLong(l1, l2);
	};

	/**
	 * A record is kept only when it has both pricetype and pricesubtype and its pricetype matches
	 * type ignoring case. Records are grouped by the PriceDefinition that configuration returns
	 * for the subtype, and each group is sorted ascending by timestamp.
	 */
	public static Map<PriceDefinition, List<Map<String, Object>>> filterByPriceTypeWithSubtypes(Map<String, Map<String, Object>> available, String type,
			Configuration configuration) {
		Map<PriceDefinition, List<Map<String, Object>>> ranges = new HashMap<>(10);
		available.forEach((id, value) -> {
			Object priceType = value.get("pricetype");
			Object priceSubtype = value.get("pricesubtype");
			if (priceType != null && priceSubtype != null && type.equalsIgnoreCase((String) priceType)) {
				PriceDefinition pd = configuration.getPriceDef(type, (String) priceSubtype);
				List<Map<String, Object>> list = ranges.get(pd);
				if (list == null) {
					list = new ArrayList<>();
					ranges.put(pd, list);
				}
				list.add(value);
			}
		});
		ranges.forEach((key, value) -> {
			Collections.sort(value, PRICES_SORT_BY_TIMESTAMP_ASC);
		});
		return ranges;
	}

	/**
	 * A null type keeps every record that has any pricetype. Records carrying a pricesubtype are
	 * not excluded. The result is sorted ascending by timestamp.
	 */
	public static List<Map<String, Object>> filterByPriceWithoutSubtypes(Map<String, Map<String, Object>> available,
			String type) {
		List<Map<String, Object>> list = new ArrayList<>();
		available.forEach((key, value) -> {
			Object priceType = value.get("pricetype");
			if (priceType != null) {
				if (type == null) {
					list.add(value);
				} else {
					if (type.equalsIgnoreCase((String) priceType)) {
						list.add(value);
					}
				}
			}
		});
		Collections.sort(list, PRICES_SORT_BY_TIMESTAMP_ASC);
		return list;
	}
	
	/**
	 * Overlap of the volume's lifetime with defaultRange. For example, [100,200] with created 150
	 * and deleted 180 gives [150,180]. No created value gives null. An empty overlap, such as a
	 * volume created after the range end, is logged and gives null.
	 */
	public static Range getRange(Map<String, Object> volume, Range defaultRange) {
		Long created = (Long) volume.get("created");
		if(created!= null) {
			long st = defaultRange.startTime;
			long ed = defaultRange.endTime;
			if(created > st) {
				st = created;
			}
			Long et = (Long)volume.get("deletedbybatchat");
			if(et != null) {
				if(et < ed) {				
					ed = et;
				}
			}
			if(st > ed) {
				logger.error("Volume Range inconsistent {}", volume);
				return null;
			}
			return new Range(st, ed);
		}
		
		return null;
	}

	static void debug(String message, Supplier<?>...paramSuppliers) {
		debug(logger, message, paramSuppliers);
	}

	/**
	 * Suppliers are called only when debug is enabled, so costly arguments are never built
	 * otherwise. A null supplier becomes a null argument.
	 */
	public  static void debug(Logger logger, String message,  Supplier<?>...paramSuppliers) {
		if (logger.isDebugEnabled()) {
			if (paramSuppliers.length == 0) {
				logger.debug(message);
				return;
			}
			Object[] arguments = new Object[paramSuppliers.length];
			for (int i = 0; i < paramSuppliers.length; i++) {
				if (paramSuppliers[i] != null) {
					arguments[i] = paramSuppliers[i].get();
				} else {
					arguments[i] = null;
				}
			}
			logger.debug(message, arguments);
		}
	}

}

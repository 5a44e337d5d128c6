/*
 * Builds HTML invoice files for one billing month's tenant bills and emails them to users who hold
 * a biller role on the tenant's project. preSync loads both HTML templates and sets every shared
 * field (range, collections, SMTP and mail settings), so it must run before any other method; sync
 * calls it first. Users are read from MongoDB and their per-cloud project roles are matched
 * against the biller roles. This gives, per email address, the tenants that address bills for, and
 * each tenant's bill is cached in a shared map. For each address and billed tenant, an invoice
 * file is written from the invoice template, or reused if it is newer than the range end, and then
 * sent with an HTML body filled from the subject template. Invoice generation for all tenants, and
 * sending for a chosen user list, run as AsyncExecutor tasks, so the number formatters are
 * per-thread and the date formatter is immutable.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.EmailId;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.utils.AsyncExecutor;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.Supplier;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.brivefen.ason.Ason;
import org.brivefen.utils.Env;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Emailer implements Synchronizer {

	/**
	 * Both template names are resolved under BillingUtils.TEMPLATES_DIR by preSync, and a missing
	 * file stops the run with IllegalStateException.
	 */
	private static final String INVOICE_HTML_TEMPLATE = "invoice.html";

	private static final String SUBJECT_HTML_TEMPLATE = "subject.html";
	final static Logger logger = LoggerFactory.getLogger(Emailer.class);

	/**
	 * Every field below is assigned in preSync and only read afterwards, so the file and send
	 * methods depend on preSync having run for the wanted month.
	 */
	String[] usersFilter = null;
	String fromAddress = null;
	/**
	 * Unboxed in sendEmail, so it must be set by preSync before any send; when false, no mail goes
	 * out but invoice files are still written.
	 */
	Boolean sendEmail = null;
	MongoDatabase mongoDb = null;
	MongoCollection<Document> usersCollection = null;
	MongoCollection<Document> tenantsCollection = null;
	MongoCollection<Document> billsCollection = null;
	Properties smtpProperties = null;
	Range defaultRange = null;
	LocalDateTime endDateTime = null;
	String billsCollectionName = null;
	String billsFolderName = null;
	String baseFileDir = null;
	Set<String> emailRoles = null;
	String invoiceTemplateContent = null;
	String subjectTemplateContent = null;

	public Emailer() {
	}

	@Override
	public void sync(Configuration configuration) {
		preSync(configuration);
		if (usersFilter == null) {
			sendEmailToAll();
		} else {
			UserSync userSync = UserSync.getInstance();
			userSync.sync(configuration);
			// Matches users whose _id is one of the filter names; ids with no stored user simply
			// do not appear in the result.
			Document filter = new Document("_id", new Document("$in", Arrays.asList(usersFilter)));
			Map<String, Map<String, Object>> users = BillingUtils.fetchAll(userSync.usersCollection.find(filter).iterator(),
					usersFilter.length);
			try (AsyncExecutor exe = new AsyncExecutor("AsyncEmailer");) {
				users.forEach((key, value) -> {
					if (!NullCheck.isNullOrEmpty(value)) {
						exe.execute(() -> sendEmailToAUser(value));
					}
				});
				exe.await();
			}
		}
	}

	/**
	 * Same as preSync with a month offset of 0, which uses the configured default range unchanged.
	 */
	void preSync(Configuration configuration) {
		preSync(configuration, 0);
	}

	/**
	 * diffMonth picks the billing month. With 0 the configured default range is used. Otherwise
	 * the range is rebuilt for the current month minus diffMonth; for example, 1 targets the
	 * previous month and 2 the month before it. The invoice range, the bills collection name and
	 * the file folder all follow from that range.
	 */
	void preSync(Configuration configuration, int diffMonth) {
		if (mongoDb == null) {
			mongoDb = configuration.getMongoDb();
		}
		Collection<String> billerroles = configuration.getBillerRoles();
		// An empty role set is only logged here; hasBillerRoles then matches no project, so no
		// tenant is collected for any user.
		if (NullCheck.isNullOrEmpty(billerroles)) {
			logger.info("billerroles not set in config file, cannot send email!");
		}

		// Both templates are read on every preSync call, so template edits take effect on the next
		// run without a restart.
		try {
			final Path templateBase = Paths.get(BillingUtils.TEMPLATES_DIR);
			if (templateBase != null) {
				Path templatePath = templateBase.resolve(INVOICE_HTML_TEMPLATE);
				byte[] invoiceBytes = Utils.read(templatePath);
				if (invoiceBytes != null) {
					invoiceTemplateContent = new String(invoiceBytes);
				} else {
					throw new IllegalStateException("Unable to find Invoice template " + templatePath);
				}
				templatePath = templateBase.resolve(SUBJECT_HTML_TEMPLATE);
				byte[] subjectBytes = Utils.read(templatePath);
				if (subjectBytes != null) {
					subjectTemplateContent = new String(subjectBytes);
				} else {
					throw new IllegalStateException("Unable to find Email Subject template " + templatePath);
				}
			} else {
				throw new IllegalStateException(
						"Unable to find $BILLS_TMPLTS folder " + BillingUtils.TEMPLATES_DIR);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		// An unmodifiable copy, so later reads in hasBillerRoles cannot change the configured
		// roles.
		emailRoles = Collections.unmodifiableSet(new HashSet<String>(billerroles));
		usersFilter = BillingUtils.getUsers();
		usersCollection = mongoDb.getCollection("users");
		tenantsCollection = mongoDb.getCollection("tenants");
		if (diffMonth == 0) {
			defaultRange = configuration.getDefaultRange();
			// The range end is seen in the JVM default zone, and its month and year drive the
			// subject, body and invoice month fields.
			endDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(defaultRange.endTime),
					TimeZone.getDefault().toZoneId());
		} else {
			defaultRange = BillingUtils.getDefaultRange(BillingUtils.getCurrentMonth() - diffMonth,
					configuration.getDefaultRange().endTime);
			endDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(defaultRange.endTime),
					TimeZone.getDefault().toZoneId());
		}
		billsCollectionName = BillingUtils.getBillName(defaultRange);
		billsFolderName = BillingUtils.getMonthAndYear(defaultRange.endTime);
		// Invoice files go into one folder per billing month under BILLSFILES_DIR, named from the
		// range end.
		baseFileDir = BillingUtils.BILLSFILES_DIR + FileSystems.getDefault().getSeparator() + billsFolderName;
		billsCollection = mongoDb.getCollection(billsCollectionName);
		smtpProperties = configuration.getSmtpProperties();
		// The mail properties win; the environment variable is only the fallback, and sending
		// stays off unless "enable" or BILLS_EMAIL_ENABLE says true.
		fromAddress = Ason.getStr(configuration.getMailProperties(), "from",
				Env.getEnv("BILLS_EMAIL_FROM", "billing-ops@mail.example"));
		sendEmail = Ason.getBoolean(configuration.getMailProperties(), "enable",
				Boolean.parseBoolean(Env.getEnv("BILLS_EMAIL_ENABLE", "false")));
	}

	/**
	 * Handles one user end to end with private maps, so concurrent tasks for different users share
	 * no collection state. Tenants found for the user are sent right away; an address with no
	 * billed tenant gets no mail.
	 */
	void sendEmailToAUser(Map<String, Object> userMap) {
		String name = (String) userMap.get("name");
		Map<String, Map<String, Object>> tenantBills = new HashMap<>(2);
		Map<String, List<EmailId>> emailIds = new HashMap<>(2);
		processUser(tenantBills, emailIds, name, userMap);
		if (!NullCheck.isNullOrEmpty(emailIds)) {
			emailIds.forEach((key, value) -> {
				if (!NullCheck.isNullOrEmpty(value)) {
					value.forEach(emailId -> {
						sendEmail(emailId, tenantBills);
					});
				}
			});
		}
	}

	/**
	 * Looks a user up by _id in the given collection, not necessarily the field usersCollection.
	 */
	Map<String, Object> findUser(String name, MongoCollection<Document> usersCollection) {
		Document whereQuery = new Document();
		whereQuery.put("_id", name);
		return BillingUtils.getAnObject(usersCollection.find(whereQuery).iterator());
	}

	/**
	 * Linear, case-sensitive match on the exact address; returns null when the list has no such
	 * address.
	 */
	EmailId findByEmailId(List<EmailId> list, String email) {
		for (EmailId e : list) {
			if (e.getEmail().equals(email)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Reads the bill for one tenant from the month's bills collection, keyed by tenant id as _id.
	 */
	Map<String, Object> findTenantBill(String tenantId) {
		Document whereQuery = new Document();
		whereQuery.put("_id", tenantId);
		return BillingUtils.getAnObject(billsCollection.find(whereQuery).iterator());
	}

	Map<String, Object> findTenant(String tenantId) {
		Document whereQuery = new Document();
		whereQuery.put("_id", tenantId);
		return BillingUtils.getAnObject(tenantsCollection.find(whereQuery).iterator());
	}

	/**
	 * Invoice files for every bill are generated before any user is processed, so sendEmailTo
	 * later finds fresh files and reuses them. Users are then grouped into email addresses with
	 * their billed tenants, and every address is sent its invoices. The maps are
	 * ConcurrentHashMaps because processUser and setBillerTenantBill write into them.
	 */
	void sendEmailToAll() {
		generatePdfForAllTenants();
		Map<String, Map<String, Object>> users = BillingUtils.fetchAll(usersCollection.find().iterator(),
				usersCollection.countDocuments());
		Map<String, Map<String, Object>> tenantBills = new ConcurrentHashMap<>(2);
		Map<String, List<EmailId>> emailIds = new ConcurrentHashMap<>(2);
		users.forEach((userName, userMap) -> processUser(tenantBills, emailIds, userName, userMap));
		if (!NullCheck.isNullOrEmpty(emailIds)) {
			try (AsyncExecutor exe = new AsyncExecutor("AsyncEmailer");) {
				emailIds.forEach((key, value) -> {
					if (!NullCheck.isNullOrEmpty(value)) {
						value.forEach(emailId -> {
							sendEmail(emailId, tenantBills);
						});
					}
				});
				exe.await();
			}
		}
	}

	/**
	 * Each bill gets its own generation task keyed by tenant id, and await returns only after all
	 * files are written; a failure surfaces as IllegalStateException from the task.
	 */
	void generatePdfForAllTenants() {
		Map<String, Map<String, Object>> allTenantsBills = BillingUtils
				.fetchAll(billsCollection.find().iterator(), billsCollection.countDocuments());
		try (AsyncExecutor exe = new AsyncExecutor("PDFGenerator");) {
			allTenantsBills.forEach((tenantId, bill) -> {
				exe.execute(() -> generateAttachmentdoc(tenantId, bill));
			});
			exe.await();
		}
	}

	/**
	 * Expects userMap.cloud to map each cloud name to that user's info on it; a user with no cloud
	 * entries adds nothing.
	 */
	void processUser(Map<String, Map<String, Object>> tenantBills, Map<String, List<EmailId>> emailIds, String userName,
			Map<String, Object> userMap) {
		debug("Process User {} ", () -> userMap);
		Map<String, Map<String, Object>> clouds = (Map<String, Map<String, Object>>) userMap.get("cloud");
		if (!NullCheck.isNullOrEmpty(clouds)) {
			clouds.forEach((cloud, cloudUserInfo) -> {
				processUserOnCloud(tenantBills, emailIds, userName, userMap, cloud, cloudUserInfo);
			});
		}
	}

	/**
	 * cloudUserInfo holds "email" and "projects", which maps a domain id to a list of projects
	 * with "id" and "roles". A cloud with no email is logged and skipped. Otherwise every project
	 * whose roles include a biller role adds its tenant id to the EmailId for that address.
	 */
	private void processUserOnCloud(Map<String, Map<String, Object>> tenantBills, Map<String, List<EmailId>> emailIds,
			String userName, Map<String, Object> userMap, String cloud, Map<String, Object> cloudUserInfo) {
		String email = (String) cloudUserInfo.get("email");
		debug("getEmailId email {} cloud {} cloudMap {}", () -> email, () -> cloud, () -> cloudUserInfo);
		if (NullCheck.isNullOrEmpty(email)) {
			logger.info("Email not set for user {} on cloud {} ", userName, cloud);
		} else {
			EmailId emailId = getEmailId(emailIds, userName, userMap, email);
			Map<String, List<Map<String, Object>>> cloudprojects = (Map<String, List<Map<String, Object>>>) cloudUserInfo
					.get("projects");
			if (!NullCheck.isNullOrEmpty(cloudprojects)) {
				cloudprojects.forEach((domainId, domainprojects) -> {
					if (!NullCheck.isNullOrEmpty(domainprojects)) {
						domainprojects.forEach(project -> {
							if (!NullCheck.isNullOrEmpty(project)) {
								String tenantId = (String) project.get("id");
								List<String> projectroles = (List<String>) project.get("roles");
								if (!NullCheck.isNullOrEmpty(projectroles) && hasBillerRoles(projectroles)) {
									setBillerTenantBill(tenantBills, emailId, tenantId);
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * The tenant is added to the EmailId even when no bill exists, but only a found bill is
	 * cached, so sendEmail later skips tenants without a bill. The bill is fetched once per tenant
	 * and shared by every address billing for it.
	 */
	private void setBillerTenantBill(Map<String, Map<String, Object>> tenantBills, EmailId emailId, String tenantId) {
		emailId.add(tenantId);
		Map<String, Object> tenantbill = tenantBills.get(tenantId);
		if (tenantbill == null) {
			tenantbill = findTenantBill(tenantId);
			if (tenantbill != null) {
				tenantBills.put(tenantId, tenantbill);
			}
		}
	}

	/**
	 * Intersects a copy so the caller's role list is not changed; for example, roles
	 * ["member","biller"] against biller roles {"biller"} leave ["biller"] and return true.
	 */
	private boolean hasBillerRoles(List<String> projectroles) {
		ArrayList<String> billerRoles = new ArrayList<String>(projectroles);
		billerRoles.retainAll(emailRoles);
		return !NullCheck.isNullOrEmpty(billerRoles);
	}

	/**
	 * One list per user name, de-duplicated by address. The same email registered on two clouds
	 * yields a single EmailId that collects tenants from both, so that address gets one mail per
	 * tenant, not one per cloud.
	 */
	private EmailId getEmailId(Map<String, List<EmailId>> emailIds, String userName, Map<String, Object> userMap,
			String email) {
		List<EmailId> list = emailIds.get(userName);
		if (list == null) {
			list = new ArrayList<>(2);
			emailIds.put(userName, list);
		}
		EmailId emailId = findByEmailId(list, email);
		if (emailId == null) {
			emailId = new EmailId(userName, email, userMap);
			list.add(emailId);
		}
		return emailId;
	}

	/**
	 * Returns the email of the first entry whose "cloud" equals the given cloud and that carries
	 * an email, else null; a null or empty list gives null.
	 */
	String getEmailId(String cloud, List<Map<String, String>> cloudIds) {
		if (!NullCheck.isNullOrEmpty(cloudIds)) {
			for (Map<String, String> m : cloudIds) {
				if (cloud.equals(m.get("cloud"))) {
					Object eobj = m.get("email");
					if (eobj != null) {
						return eobj.toString();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Falls back to the literal text "null" when the tenant record or its name is absent, so the
	 * subject and attachment name always get a string.
	 */
	String getTenantName(String tenantId, Map<String, Object> userMap, String cloud) {
		Map<String, Map<String, Object>> tenants = BillingUtils
				.fetchAll(tenantsCollection.find(new Document("_id", tenantId)).iterator(), 1L);
		if (NullCheck.isNullOrEmpty(tenants)) {
			return "null";
		}
		Map<String, Object> tenant = tenants.get(tenantId);
		if (NullCheck.isNullOrEmpty(tenant)) {
			return "null";
		}
		Object name = tenant.get("name");
		if (name == null) {
			return "null";
		}
		return name.toString();
	}

	/**
	 * Sends one message per billed tenant of this address; tenants with no cached bill, or an
	 * empty one, are skipped silently.
	 */
	void sendEmail(EmailId emailId, Map<String, Map<String, Object>> tenantBills) {
		emailId.getBillerProjects().forEach(tenantId -> {
			Map<String, Object> bill = tenantBills.get(tenantId);
			if (!NullCheck.isNullOrEmpty(bill)) {
				sendEmailTo(emailId, tenantId, bill);
			}
		});

	}

	/**
	 * The tenant name comes from the tenants collection here, while a file pre-generated by
	 * generatePdfForAllTenants took the bill's "name". A fresh existing file is reused, so its
	 * content keeps whichever name created it. The subject reads, for example, JAWS invoice for
	 * the month of "March <year>" for "<tenant name>".
	 */
	private void sendEmailTo(EmailId emailId, String tenantId, Map<String, Object> bill) {
		final String cloud = (String) bill.get("cloud");
		final String tenantName = getTenantName(tenantId, emailId.getUserMap(), cloud);

		Month month = endDateTime.getMonth();
		String monthName = month.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		final String subject = "JAWS invoice for the month of \"" + monthName + " " + endDateTime.getYear()
				+ "\" for \"" + tenantName + "\"";
		Object cost = bill.get("amount");
		String content = generateEmailContent(emailId.getUserName(), cloud, tenantName, monthName, cost);
		Path attachment = generateAttachmentdoc(tenantId, bill, cloud, tenantName, cost);
		List<Path> attachments = new ArrayList<>();
		attachments.add(attachment);
		sendEmail(tenantId, tenantName, emailId.getEmail(), fromAddress, subject, content, attachments, smtpProperties);

	}

	/**
	 * Fills the subject template, which is used as the HTML mail body, by replacing each ${key}
	 * with its value. cost must be a Double; formatAmount unboxes it, so a missing amount throws
	 * NullPointerException.
	 */
	String generateEmailContent(String userName, String cloud, String tenantName, String monthName, Object cost) {
		Map<String, Object> dataModel = new HashMap<>(6);
		dataModel.put("name", userName);
		dataModel.put("tenantName", tenantName);
		dataModel.put("cloudName", cloud);
		dataModel.put("month", monthName);
		dataModel.put("year", String.valueOf(endDateTime.getYear()));
		dataModel.put("cost", formatAmount((Double) cost));

		String htmlContent = subjectTemplateContent;
		for (Map.Entry<String, Object> e : dataModel.entrySet()) {
			htmlContent = Utils.replaceAll(htmlContent, "${" + e.getKey() + "}", e.getValue().toString());
		}
		return htmlContent;
	}

	/**
	 * Holds the three rendered table rows, one per resource kind; a kind with no items gives an
	 * empty string.
	 */
	static class HtmlTable {
		final String compute;
		final String blockStr;
		final String objectStr;

		public HtmlTable(String compute, String blockStr, String objectStr) {
			super();
			this.compute = compute;
			this.blockStr = blockStr;
			this.objectStr = objectStr;
		}
	}

	/**
	 * "#0.00" always shows two decimals and at least one integer digit, e.g. 0.5 gives "0.50". The
	 * hours format gives one decimal, e.g. 12.34 gives "12.3". DecimalFormat is not thread-safe, so
	 * each invoice thread has its own.
	 */
	final static ThreadLocal<DecimalFormat> AMOUNT_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#0.00"));
	final static ThreadLocal<DecimalFormat> HRS_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#0.0"));

	/**
	 * Uses this thread's DecimalFormat, so concurrent invoice tasks never share an instance.
	 */
	String formatAmount(double d) {
		return AMOUNT_FORMAT.get().format(d);
	}

	String formatHours(double hrs) {
		return HRS_FORMAT.get().format(hrs);
	}

	/**
	 * Sums bill items into groups. Compute items are keyed by flavor and image, and block and
	 * object storage by price type; amount and perunitprice are added across every item in a
	 * group. For compute, hrs are only kept from RAM items. For example, a CPU item of 10.0 and a
	 * RAM item of 5.0 with 720 hrs for flavor m1 and image ubuntu make group m1_ubuntu with amount
	 * 15.0 and hrs 720.0. Items of any other resource type are ignored.
	 */
	HtmlTable groupByPriceTypes(Map<String, Object> bill) {
		List<Map<String, Object>> billitems = (List<Map<String, Object>>) bill.get("billitems");
		Map<String, Map<String, Object>> computes = new HashMap<>(2);
		Map<String, Map<String, Object>> blockstorage = new HashMap<>(2);
		Map<String, Map<String, Object>> objstorage = new HashMap<>(2);

		billitems.forEach(billitem -> {
			final String pricetype = (String) billitem.get("pricetype");
			String resourcetype = (String) billitem.get("resourcetype");
			if ("compute".equalsIgnoreCase(resourcetype)) {
				final String flavor = (String) billitem.get("flavor");
				final String image = (String) billitem.get("image");
				Double unitprice = (Double) billitem.get("perunitprice");
				Double amount = (Double) billitem.get("amount");
				Double hrs = (Double) billitem.get("hrs");
				String groupKey = flavor + "_" + image;
				Map<String, Object> group = computes.get(groupKey);
				if (group == null) {
					group = new HashMap<>(6);
					// The group keeps the price type of its first item only; later items only add
					// to the sums.
					group.put("type", pricetype);
					group.put("image", image);
					group.put("flavor", flavor);
					group.put("amount", amount);
					if ("RAM".equalsIgnoreCase(pricetype)) {
						group.put("hrs", hrs);
					}
					group.put("perunitprice", unitprice);
					computes.put(groupKey, group);
				} else {
					Double unitprice1 = (Double) group.get("perunitprice");
					Double amount1 = (Double) group.get("amount");

					// Unboxing requires every compute item to carry amount and perunitprice, or a
					// NullPointerException ends the invoice.
					group.put("amount", amount + amount1);
					group.put("perunitprice", unitprice + unitprice1);

					if ("RAM".equalsIgnoreCase(pricetype)) {
						Double hrs1 = (Double) group.get("hrs");
						// The group may have begun with a non-RAM item that stored no hrs, so the
						// first RAM item starts the total.
						if (hrs1 == null) {
							group.put("hrs", hrs);
						} else {
							group.put("hrs", hrs1 + hrs);
						}
					}
				}
			} else if ("blockstorage".equalsIgnoreCase(resourcetype)) {
				Double unitprice = (Double) billitem.get("perunitprice");
				Double amount = (Double) billitem.get("amount");
				Number unit = (Number) billitem.get("units");
				Double hrs = (Double) billitem.get("hrs");
				Map<String, Object> group = blockstorage.get(pricetype);
				if (group == null) {
					group = new HashMap<>(5);
					group.put("type", pricetype);
					group.put("amount", amount);
					group.put("perunitprice", unitprice);
					group.put("hrs", hrs);
					group.put("units", unit);
					blockstorage.put(pricetype, group);
				} else {
					Double unitprice1 = (Double) group.get("perunitprice");
					Double amount1 = (Double) group.get("amount");
					Double hrs1 = (Double) group.get("hrs");
					Number unit1 = (Number) group.get("units");

					group.put("amount", amount + amount1);
					group.put("perunitprice", unitprice + unitprice1);
					group.put("hrs", hrs1 + hrs);
					// Units are added as ints, so fractional unit values are truncated in the
					// total.
					group.put("units", unit1.intValue() + unit.intValue());
				}
			} else if ("objectstorage".equalsIgnoreCase(resourcetype)) {
				Double unitprice = (Double) billitem.get("perunitprice");
				Double amount = (Double) billitem.get("amount");
				Double hrs = (Double) billitem.get("hrs");
				Map<String, Object> group = objstorage.get(pricetype);
				if (group == null) {
					group = new HashMap<>(4);
					group.put("type", pricetype);
					group.put("amount", amount);
					group.put("perunitprice", unitprice);
					group.put("hrs", hrs);
					objstorage.put(pricetype, group);
				} else {
					Double unitprice1 = (Double) group.get("perunitprice");
					Double amount1 = (Double) group.get("amount");
					Double hrs1 = (Double) group.get("hrs");
					group.put("amount", amount + amount1);
					group.put("perunitprice", unitprice + unitprice1);
					group.put("hrs", hrs1 + hrs);
				}
			}
		});
		return new HtmlTable(getComputeStr(computes), getBlockstorageStr(blockstorage), getObjectstorageStr(objstorage));
	}

	/**
	 * Builds one row of three cells: a label cell with only the heading, a quantity cell with one
	 * line of hours per price-type group, and an amount cell with one rupee line per group.
	 */
	String getObjectstorageStr(Map<String, Map<String, Object>> objstorage) {
		if (NullCheck.isNullOrEmpty(objstorage))
			return "";
		StringBuilder row = new StringBuilder();
		row.append("<tr>");
		StringBuilder labels = new StringBuilder();
		labels.append("<td>");
		labels.append("<h5>Object Storage</h5>");

		StringBuilder quantities = new StringBuilder();

		quantities.append("<td class=\"p-20\">");

		StringBuilder amounts = new StringBuilder();
		amounts.append("<td class=\"p-20\">");
		objstorage.forEach((key, value) -> {
			quantities.append("<h6><span>" + formatHours((Double) value.get("hrs")) + "</span> Hrs.</h6>");
			amounts.append("<h6><span>&#8377;</span>&nbsp;<span id=\"amount\">"
					+ formatAmount((Double) value.get("amount")) + "</span></h6>");
		});
		labels.append("</td>");
		quantities.append("</td>");
		amounts.append("</td>");
		row.append(labels.toString());
		row.append(quantities.toString());
		row.append(amounts.toString());
		row.append("</tr>");
		return row.toString();
	}

	/**
	 * Lines up the three cells per group: price type, summed GB units and rupee amount, one h6
	 * line each.
	 */
	String getBlockstorageStr(Map<String, Map<String, Object>> blockstorage) {
		if (NullCheck.isNullOrEmpty(blockstorage))
			return "";
		StringBuilder row = new StringBuilder();
		row.append("<tr>");

		StringBuilder labels = new StringBuilder();
		labels.append("<td>");
		labels.append("<h5>Block Storage</h5>");

		StringBuilder quantities = new StringBuilder();

		quantities.append("<td class=\"p-20\">");

		StringBuilder amounts = new StringBuilder();
		amounts.append("<td class=\"p-20\">");

		blockstorage.forEach((key, value) -> {
			labels.append("<h6>" + value.get("type") + "</h6>");
			quantities.append("<h6><span>" + value.get("units") + "</span> GB</h6>");
			amounts.append("<h6><span>&#8377;</span>&nbsp;<span id=\"amount\">"
					+ formatAmount((Double) value.get("amount")) + "</span></h6>");
		});

		labels.append("</td>");
		quantities.append("</td>");
		amounts.append("</td>");
		row.append(labels.toString());
		row.append(quantities.toString());
		row.append(amounts.toString());
		row.append("</tr>");
		return row.toString();
	}

	/**
	 * Only groups that collected RAM hours are rendered, labelled flavor.image. A group made only
	 * of non-RAM items has no hrs and is left out of the table, although its amount is part of the
	 * bill total.
	 */
	String getComputeStr(Map<String, Map<String, Object>> computes) {
		if (NullCheck.isNullOrEmpty(computes))
			return "";
		StringBuilder row = new StringBuilder();
		row.append("<tr>");

		StringBuilder labels = new StringBuilder();
		labels.append("<td>");
		labels.append("<h5>COMPUTE</h5>");

		StringBuilder quantities = new StringBuilder();

		quantities.append("<td class=\"p-20\">");

		StringBuilder amounts = new StringBuilder();
		amounts.append("<td class=\"p-20\">");

		computes.forEach((key, value) -> {
			Double hrs = (Double) value.get("hrs");
			if (hrs != null) {
				labels.append("<h6>" + value.get("flavor") + "." + value.get("image") + "</h6>");
				quantities.append("<h6><span>" + formatHours(hrs) + "</span> Hrs.</h6>");
				amounts.append("<h6><span>&#8377;</span>&nbsp;<span id=\"amount\">"
						+ formatAmount((Double) value.get("amount")) + "</span></h6>");
			}
		});
		labels.append("</td>");
		quantities.append("</td>");
		amounts.append("</td>");
		row.append(labels.toString());
		row.append(quantities.toString());
		row.append(amounts.toString());
		row.append("</tr>");
		return row.toString();
	}

	/**
	 * Takes cloud, tenant name and cost from the bill itself, for bulk generation before any user
	 * is known.
	 */
	void generateAttachmentdoc(String tenantId, Map<String, Object> bill) {
		final String cloud = (String) bill.get("cloud");
		String tenantName = (String) bill.get("name");
		Object cost = bill.get("amount");
		generateAttachmentdoc(tenantId, bill, cloud, tenantName, cost);
	}

	/**
	 * The file is written when missing, or rewritten when its last change is before the range end,
	 * for example one generated during the month being billed. A file changed at or after the
	 * range end is reused as is. The path is returned in all cases for use as the attachment.
	 */
	Path generateAttachmentdoc(String tenantId, Map<String, Object> bill, final String cloud, String tenantName,
			Object cost) {
		String htmlFile = baseFileDir + FileSystems.getDefault().getSeparator() + tenantId + ".html";
		Path htmlPath = Paths.get(htmlFile);
		try {
			if (!Files.exists(htmlPath, LinkOption.NOFOLLOW_LINKS)) {
				createHtmlFile(tenantId, bill, cloud, tenantName, cost, htmlFile, htmlPath);
			} else if (Files.getLastModifiedTime(htmlPath).toMillis() < defaultRange.endTime) {
				try {
					Files.deleteIfExists(htmlPath);
				} catch (IOException e) {
					logger.error("Unable to delete pdf file ", e);
					throw new IllegalStateException(e);
				}
				createHtmlFile(tenantId, bill, cloud, tenantName, cost, htmlFile, htmlPath);
			}
			return htmlPath;
		} catch (IOException e) {
			logger.error("Error creating html file ", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A mutable holder, since the forEach lambda in createHtmlFile cannot reassign a local
	 * variable.
	 */
	final static class Ref {
		String val = null;
	}

	// The bill range is in the billing zone, so its dates are shown in that zone too. A
	// DateTimeFormatter, unlike SimpleDateFormat, is safe to share across the invoice threads.
	private final static DateTimeFormatter INVOICE_DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yy")
			.withZone(BillingUtils.DEFAULT_TIME_ZONE.toZoneId());

	/**
	 * Fills the invoice template by replacing each ${key} with its value, then writes the result
	 * with the platform default charset. tax defaults to 0.0 when the bill has none, and btcost is
	 * cost minus tax; for example, cost 118.0 and tax 18.0 give "118.00", "18.00" and "100.00".
	 * The month short name is the first three letters in upper case, so September gives "SEP" and
	 * May stays "MAY".
	 */
	void createHtmlFile(String tenantId, Map<String, Object> bill, final String cloud, String tenantName, Object cost,
			String htmlFile, Path htmlPath) {
		Map<String, Object> dataModel = new HashMap<>(11);
		dataModel.put("tenantName", tenantName);
		dataModel.put("cloudName", cloud);
		dataModel.put("startDate", INVOICE_DATE_FORMAT.format(Instant.ofEpochMilli(defaultRange.startTime)));
		dataModel.put("endDate", INVOICE_DATE_FORMAT.format(Instant.ofEpochMilli(defaultRange.endTime)));
		dataModel.put("payby", INVOICE_DATE_FORMAT.format(Instant.ofEpochMilli(getPayByDate())));
		Object tax = bill.get("tax");
		if (tax == null) {
			tax = 0.0;
		}
		String displayName = endDateTime.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		String monthShortName = displayName.length() > MONTH_SHORT_LEN
				? displayName.substring(0, MONTH_SHORT_LEN).toUpperCase()
				: displayName.toUpperCase();
		dataModel.put("month", displayName);
		dataModel.put("monthShortName", monthShortName);
		dataModel.put("year", String.valueOf(endDateTime.getYear()));

		dataModel.put("cost", formatAmount((Double) cost));
		dataModel.put("tax", formatAmount((Double) tax));
		Double btcost = ((Number) cost).doubleValue() - ((Number) tax).doubleValue();
		dataModel.put("btcost", formatAmount(btcost));
		HtmlTable tables = groupByPriceTypes(bill);
		dataModel.put("computeTr", tables.compute);
		dataModel.put("blockTr", tables.blockStr);
		dataModel.put("objectTr", tables.objectStr);

		Ref ref = new Ref();
		ref.val = invoiceTemplateContent;
		dataModel.forEach(
				(key, value) -> ref.val = Utils.replaceAll(ref.val, "${" + key + "}", value.toString()));
		try {
			BillingUtils.createFile(htmlFile, false);
			Utils.write(htmlPath, ref.val.getBytes(), true);
			logger.info("Create invoice html file {} for tenant {}", htmlFile, tenantId);
		} catch (IOException e) {
			logger.error("Error generating html ", e);
			throw new IllegalStateException(e);
		}
	}

	// Last moment of the month in which the pay-by period after the range end falls.
	private long getPayByDate() {
		// For example, with a range end on 31 January and pay-by days landing on 10 February, the
		// result is the last day of February at 23:59:59 in the billing zone.
		LocalDateTime dueDate = BillingUtils.getLocalDateTime(defaultRange.endTime);
		dueDate = dueDate.plusDays(BillingUtils.BILLS_PAY_BY_DAYS);
		LocalDate initial = LocalDate.of(dueDate.getYear(), dueDate.getMonthValue(), dueDate.getDayOfMonth());
		LocalDate lastDay = initial.with(TemporalAdjusters.lastDayOfMonth());
		LocalDateTime payBy = LocalDateTime.of(dueDate.getYear(), dueDate.getMonthValue(), lastDay.getDayOfMonth(), 23, 59, 59);
		return payBy.atZone(BillingUtils.DEFAULT_TIME_ZONE.toZoneId()).toInstant().toEpochMilli();
	}

	/**
	 * Length of the upper-case month abbreviation placed in the invoice.
	 */
	private final static int MONTH_SHORT_LEN = 3;

	/**
	 * The session is built from the smtpProperties field. The body is HTML in UTF-8, followed by
	 * one part per attachment named after the tenant plus the file's extension; for example,
	 * tenant acme and file t1.html give "acme.html". A file that fails to attach is logged and the
	 * mail is sent without it. A send failure is only logged, so the remaining recipients still
	 * get their mail.
	 */
	void sendEmail(String tenantId, String tenantName, String to, String from, String subject, String content,
			List<Path> attachments, Properties smtpProp) {
		if (!sendEmail)
			return;
		debug("to {}", () -> to);
		debug("from {}", () -> from);
		debug("subject {}", () -> subject);
		debug("content {}", () -> content);
		debug("attachments {}", () -> attachments);
		debug("smtpProperties {}", () -> smtpProperties);
		try {
			Session session = Session.getInstance(smtpProperties);
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			// Non-strict parsing of the address text.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			message.setSubject(subject);

			BodyPart contentPart = new MimeBodyPart();
			contentPart.setContent(content, "text/HTML; charset=UTF-8");

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(contentPart);

			if (!NullCheck.isNullOrEmpty(attachments)) {
				attachments.forEach(p -> {
					File file = p.toFile();
					String fileName = file.getName();
					String extension = "";
					int i = fileName.lastIndexOf('.');
					if (i > 0) {
						extension = fileName.substring(i);
					}
					try {
						BodyPart attachmentPart = new MimeBodyPart();
						attachmentPart.setDataHandler(new DataHandler(new FileDataSource(file)));
						attachmentPart.setFileName(tenantName + extension);
						multipart.addBodyPart(attachmentPart);
					} catch (MessagingException e) {
						logger.error("Error attaching file " + file + " tenantId " + tenantId, e);
					}
				});
			}
			message.setContent(multipart);
			Transport.send(message);
			logger.info("Sent message successfully for tenant {} to {}", tenantId, to);
		} catch (MessagingException e) {
			logger.error("Error sending emails to " + to + " tenant " + tenantId, e);
		}
	}

	/**
	 * Forwards to BillingUtils.debug with this class's logger; values are passed as suppliers
	 * rather than computed strings.
	 */
	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}

}

/*
 * Holds everything one batch run reads: the billing, price-rule, price-definition and auth JSON
 * maps, the billing range, tax and retention settings, and lazily created shared resources. The
 * MongoDB client is opened on the first getMongoDb or getMongoClient call under a fair lock, and
 * close releases it only if it was opened. OSClient lists per cloud and parsed price rules are
 * built on demand and cached in plain maps. Transactions carry a real session only when the server
 * reports a replica set; otherwise one shared empty transaction is returned.
 */
package com.vallelia.jaws.billing.pojo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.ReadPreference;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoDatabase;
import com.vallelia.jaws.billing.rule.Expression;
import com.vallelia.jaws.billing.rule.Rule;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.ason.Ason;
import org.brivefen.utils.ALock;
import org.brivefen.utils.Env;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

public final class Configuration {
	private final Map<String, Object> billingProperties;
	private final Map<String, Object> clouds;
	private final Map<String, Object> cloudAuth;
	private final Map<String, Object> dbProperties;
	private final Map<String, Object> mailProperties;
	private final Map<String, Object> priceRules;
	private final List<PriceDefinition> priceDefinitions;
	private final Map<String, Object> priceDefinitionMap;
	private final Map<String, Object> archiveConfig;
	
	private Range defaultRange;
	private final long startTime;
	/**
	 * Starts with the constructor's range as its only element.
	 */
	private final List<Range> billingRanges = new ArrayList<>(1);
	private final Collection<String> configuredClouds;
	private final Collection<String> billerroles;
	private final int keepLastMonthsBills; 
	/**
	 * Set from the constructor's range and current time, and forced to true by setEndOfMonth.
	 */
	private boolean endOfBillCycle;
	private final Properties smtpProperties = new Properties();
	private MongoClient mongoClient = null;
	private MongoDatabase mongoDb = null;
	private boolean isMongoDbRS = false;
	/**
	 * Fair lock guarding the one-time MongoDB initialisation in setDb.
	 */
	private ALock initLock = Utils.decorate(new ReentrantLock(true));
	private final String dbName;
	private final double taxRate;
	
	/**
	 * Loads billing.json, pricerule.json, pricedef.json and auth.json by name and delegates to the
	 * map-based constructor.
	 */
	public Configuration(Range defaultRange, long currentTime) {
		this(defaultRange, Ason.loadProperties("billing.json"), Ason.loadProperties("pricerule.json"), Ason.loadProperties("pricedef.json"), Ason.loadProperties("auth.json"), currentTime);
	}
	
	@SuppressWarnings("unchecked")
	public Configuration(Range defaultRange, Map<String, Object> billingProperties, Map<String, Object> priceRules, Map<String, Object> priceDef, Map<String, Object> authProperties, long currentTime) {
		this.defaultRange = defaultRange;
		// Fixed at the end of the constructor's range; later range changes don't move it.
		this.startTime = this.defaultRange.endTime;
		this.billingRanges.add(this.defaultRange);
		endOfBillCycle = BillingUtils.isRunningAtMonthEnd(defaultRange, currentTime);
		
		this.billingProperties = billingProperties;
		if(!NullCheck.isNullOrEmpty(this.billingProperties)) {
			// When billing properties are present, cloud.list must be present too, since
			// filterByEnable iterates it without a null check.
			this.clouds = filterByEnable(Ason.getObj(billingProperties, "cloud.list", null));
			// Key set of the already unmodifiable, filtered cloud map.
			this.configuredClouds = Collections.unmodifiableSet(this.clouds.keySet());
			this.billerroles   = Ason.getArray(billingProperties, "billerroles", null);

			this.dbProperties  = Ason.getObj(billingProperties, "db", null);
			this.dbName = Ason.getStr(this.dbProperties, "name", Env.getEnv("BILLS_DB_NAME","billing")); //db.name
			this.mailProperties = Ason.getObj(billingProperties, "mail", null);
			final Map<String, Object> smtpMap = Ason.getObj(mailProperties, "smtp", null);
			this.archiveConfig = Ason.getObj(billingProperties, "archive", null);
			if(!NullCheck.isNullOrEmpty(smtpMap)) {
				for(Map.Entry<String, Object> e : smtpMap.entrySet()) {
					smtpProperties.put(e.getKey(), e.getValue());
				}
			}
			// Config value wins; otherwise the BILLS_KEEPMONTHS environment value is used, with 6
			// as its default.
			this.keepLastMonthsBills = Ason.getNumber(billingProperties, "keepLastMonthsBills", Env.getEnv("BILLS_KEEPMONTHS",6,100)).intValue();
			this.taxRate = Ason.getNumber(billingProperties, "tax", Env.getEnv("BILLS_TAX",0,200)).doubleValue();
		}else {
			this.clouds = null;
			this.configuredClouds = null;
			this.billerroles   = null;
			this.dbProperties  = null;
			this.dbName = null;
			this.mailProperties = null;
			this.keepLastMonthsBills = 6;
			this.archiveConfig = null;
			this.taxRate = 0;
		}
		this.priceRules = priceRules;
		this.priceDefinitions = BillingUtils.getPriceDefinitions(priceDef);
		// priceDef must not be null, since Collections.unmodifiableMap rejects null.
		this.priceDefinitionMap = Collections.unmodifiableMap(priceDef);

		Map<String, Object> obj = Ason.getObj(authProperties, "cloud", null);
		if(obj != null)
			this.cloudAuth = Collections.unmodifiableMap(obj);
		else
			this.cloudAuth = null;
	}

	/**
	 * The URI comes from db.uri, else the BILLS_DB_URI environment variable; with neither, it
	 * throws IllegalArgumentException. A non-null replica-set status switches transactions on.
	 */
	private void initDB() {
		final String dburi = Ason.getStr(this.dbProperties, "uri", Env.getEnv("BILLS_DB_URI", null));
		if(dburi == null) throw new IllegalArgumentException("MongoDb uri not specified!");
		this.mongoClient = new MongoClient(new MongoClientURI(dburi));
		this.mongoDb = this.mongoClient.getDatabase(getDbName());
		isMongoDbRS = this.mongoClient.getReplicaSetStatus() != null;
	}
	
	/**
	 * Only defaultRange moves back one month; startTime and billingRanges keep the range given to
	 * the constructor.
	 */
	public void setEndOfMonth() {
		this.defaultRange = BillingUtils.getDefaultRange(BillingUtils.getCurrentMonth() -1, System.currentTimeMillis());
		endOfBillCycle = true;
	}
	
	public double getTaxRate() {
		return taxRate;
	}
	
	public Map<String, Object> getArchiveConfig(){
		return archiveConfig;
	}

	public Map<String, Object> getPriceDefinitionMap(){
		return priceDefinitionMap;
	}
	
	public List<PriceDefinition> getPriceDefinitions() {
		return priceDefinitions;
	}
	
	public int getKeepLastMonthsBills() {
		return keepLastMonthsBills;
	}
	
	public boolean isEndOfBillCycle() {
		return endOfBillCycle;
	}
	
	public String getDbName() {
		return this.dbName;
	}
	
	
	public long getStartTime() {
		return startTime;
	}
	
	static final TransactionOptions DEFAULT_WRITE_TRANSACTION_OPTION = TransactionOptions.builder().writeConcern(WriteConcern.MAJORITY).build();
	static final TransactionOptions DEFAULT_READ_TRANSACTION_OPTION = TransactionOptions.builder().readPreference(ReadPreference.primary()).build();
	/**
	 * Shared placeholder with a null session, returned when no replica set is in use.
	 */
	private static final SyncTransaction NO_TRANSACTION = new SyncTransaction(null);
	public SyncTransaction getWriteTransaction() {
		return getTransaction(DEFAULT_WRITE_TRANSACTION_OPTION);
	}

	public SyncTransaction getReadTransaction() {
		return getTransaction(DEFAULT_READ_TRANSACTION_OPTION);
	}

	/**
	 * Each call on a replica set starts a new session with an open transaction, using majority
	 * write concern for writes and primary read preference for reads.
	 */
	SyncTransaction getTransaction(TransactionOptions transactionOptions) {
		if(!isMongoDbRS) return NO_TRANSACTION;
		ClientSession session = getMongoClient().startSession();
		session.startTransaction(transactionOptions);
	    return new SyncTransaction(session);
	}
	
	MongoClient getMongoClient() {
		setDb();
		return mongoClient;
	}
	
	/**
	 * Double-checked: the second null test under the lock stops two threads from both opening a
	 * client.
	 */
	private void setDb() {
		if(this.mongoDb == null) {
			try(ALock lock = this.initLock.open()){
				if(this.mongoDb == null)
					initDB();
			}
		}
	}
	
	public MongoDatabase getMongoDb() {
		setDb();
		return mongoDb;
	}
	
	@SuppressWarnings("unchecked")
	static Map<String, Object> filterByEnable(Map<String, Object> obj) {
		Map<String, Object> map = new HashMap<>();
		for(Map.Entry<String, Object> e : obj.entrySet()) {
			if(Ason.getBoolean((Map<String, Object>)e.getValue(), "enable",true))
				map.put(e.getKey(), e.getValue());
		}
		return Collections.unmodifiableMap(map);
	}
		
	/**
	 * Per-cloud cache of client lists; a HashMap with no locking.
	 */
	Map<String, List<OSClient>> clientMap = new HashMap<>(); 
	@SuppressWarnings("unchecked")
	public List<OSClient> getClient(String cloud) {
		List<OSClient> list = clientMap.get(cloud);
		if(list == null) {
			list = new ArrayList<>();
			Map<String, Object> map = (Map<String, Object>)this.clouds.get(cloud);
			String endpoint = (String)map.get("url");
			Map<String, Object> timeZoneMap = (Map<String, Object>)map.get("timezone");
			Collection<String> domains = Ason.getArray(map, "domains", Arrays.asList("default"));
			for(String domain : domains)
				list.add(new OSClient(cloud, endpoint, domain, this.cloudAuth, timeZoneMap));
			list = Collections.unmodifiableList(list);
			clientMap.put(cloud, list);
		}
		return list;
	}
	
	public Collection<String> getBillerRoles() {
		return billerroles;
	}
	
	public Map<String, Object> getMailProperties() {
		return mailProperties;
	}
	public Properties getSmtpProperties() {
		return smtpProperties;
	}
	
	public Map<String, Object> getBillingProperties() {
		return billingProperties;
	}
	public Map<String, Object> getClouds() {
		return clouds;
	}
	public Map<String, Object> getCloudAuth() {
		return cloudAuth;
	}
	public Map<String, Object> getDbProperties() {
		return dbProperties;
	}
	public Range getDefaultRange() {
		return defaultRange;
	}
	
	public List<Range> getBillingRanges() {
		return billingRanges;
	}
	
	public Collection<String> getConfiguredClouds(){
		return configuredClouds;
	}
	
	/**
	 * Parsed rules by path, and paths known to have no definition, so each path is parsed or
	 * looked up at most once.
	 */
	final Map<String, Rule> rules = new HashMap<>();
	final Set<String> notDefinedRules = new HashSet<>();	
	/**
	 * Fallback rule that matches nothing.
	 */
	final Rule NoRule = obj->{return false;};
	
	/**
	 * Returns the first definition with this price type and no subtype, or null.
	 */
	public PriceDefinition getPriceDef(String type) {
		for(PriceDefinition pd : priceDefinitions) {
			if(pd.getSubType() == null && pd.getPriceType().equals(type))
				return pd;
		}
		return null;
	}
	
	/**
	 * A null subType falls back to the subtype-less lookup; otherwise both type and subtype must
	 * match.
	 */
	public PriceDefinition getPriceDef(String type, String subType) {
		if(subType == null) {
			return getPriceDef(type);
		}else {
			for(PriceDefinition pd : priceDefinitions) {
				if(pd.getSubType() != null && pd.getSubType().equals(subType) && pd.getPriceType().equals(type))
					return pd;
			}
		}
		return null;
	}
	
	/**
	 * Path is cloud.type.rule, e.g. cloud "c1" and type "vm" give "c1.vm.rule".
	 */
	public Rule getRule (String cloud, String type) {			
		return getRule(cloud+'.'+type+".rule");
	}

	public Rule getRule(String cloud, String type, String subType) {
		if(subType == null) {
			return getRule(cloud, type);
		}else {
			// With a subtype the path gains one more part, e.g. "c1.vm.large.rule".
			return getRule(cloud+'.'+type+'.'+subType+".rule");
		}
	}
	
	@SuppressWarnings("unchecked")
	private Rule getRule(String path) {
		try {
			Rule rule = rules.get(path);
			if(rule != null){
				return rule;
			}
			if(notDefinedRules.contains(path)){
				return NoRule;
			}
			final Map<String, Object> ruleDef = (Map<String, Object>)Ason.getJson(priceRules, path, null);
			if(!NullCheck.isNullOrEmpty(ruleDef)) {
				rule = Expression.parse(ruleDef);
				rules.put(path, rule);
				return rule;
			}else {
				notDefinedRules.add(path);
			}
		}catch(Throwable e) {e.printStackTrace();}
		return NoRule;
	}
	
	public void close() {
		if(this.mongoClient != null)
			this.mongoClient.close();
	}
}

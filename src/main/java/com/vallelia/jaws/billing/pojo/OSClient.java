/*
 * Talks to one OpenStack cloud: the first call that needs it logs in through openstack4j and keeps
 * the token's project id and request headers, and GET requests go to the endpoint's host under
 * BillingUtils.HTTP_PROTOCOL. Query methods parse the JSON body, select objects by JSON path or
 * query token, and pass each with its "id" and this client to a DataReceiver. id stays null until
 * a login succeeds, and clearing it makes the next call log in again.
 */
package com.vallelia.jaws.billing.pojo;

import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.HttpRequest;
import com.vallelia.jaws.billing.utils.HttpResponseException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.brivefen.ason.Ason;
import org.brivefen.ason.InvalidJsonPathException;
import org.brivefen.utils.Env;
import org.brivefen.utils.NullCheck;
import org.openstack4j.model.common.Identifier;
import org.openstack4j.model.identity.v3.Token;
import org.openstack4j.openstack.OSFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OSClient {

	static Logger logger = LoggerFactory.getLogger(OSClient.class);
	/**
	 * Fair and static, so logins of all clients run one at a time.
	 */
	static final Lock authLock = new ReentrantLock(true);

	private final String cloud;
	private final String endpoint;
	private final String domain;
	private final String baseurl;

	private final String username;
	private final String password;

	private Map<String, String> headers;
	/**
	 * Doubles as the logged-in flag; it is volatile so the unlocked check in auth sees another
	 * thread's login.
	 */
	private volatile String id;
	private final HttpRequest httpRequest = new HttpRequest();
	private org.openstack4j.api.OSClient.OSClientV3 osClient = null;
	private final Map<String, Object> timeZoneMap;

	public OSClient(String cloud, String endpoint, String domain, Map<String, Object> authMap, Map<String, Object> timeZoneMap) {
		this.cloud = cloud;
		this.endpoint = endpoint;
		this.domain = domain;
		// Each lookup falls back to the next: the cloud-prefixed key, the plain key, a per-cloud
		// environment variable, the shared one, then admin for the user or null for the password.
		this.username = Ason.getStr(authMap,  cloud+".user",
				Ason.getStr(authMap, "user", Env.getEnv("BILLS_CLOUD_"+cloud+".USER",
						Env.getEnv("BILLS_CLOUD_USER", "admin"))));
		this.password = Ason.getStr(authMap, cloud+".password",
				Ason.getStr(authMap, "password", Env.getEnv("BILLS_CLOUD_"+cloud+"_PASS",
						Env.getEnv("BILLS_CLOUD_PASS", null))));
		int beginIndex = endpoint.indexOf("//")+2;
		this.baseurl = BillingUtils.HTTP_PROTOCOL + "://"+endpoint.substring(beginIndex).split("[:/]", 2)[0];
		this.timeZoneMap = timeZoneMap;
	}

	/**
	 * The outer test skips the lock once logged in; the inner one stops threads that waited on the
	 * lock from logging in again. isExpired only picks the log message.
	 */
	private void auth(boolean isExpired) {
		if(id == null) {
			authLock.lock();
			try {
				if(id == null) {
					if(isExpired)
						logger.info("ReAuthenticating {}", endpoint);
					else
						logger.info("Authenticating {}", endpoint);
					this.osClient = OSFactory.builderV3().endpoint(endpoint)
							.useNonStrictSSLClient(false).credentials(username, password, Identifier.byId(domain))
							.authenticate();
					Token token = osClient.getToken();
					this.id = token.getProject().getId();
					Map<String, String> theaders = new HashMap<String, String>(2);
					theaders.put("X-Auth-Token", token.getId());
					theaders.put("Content-type", "application/json");
					theaders.put("User-Agent", BillingUtils.HTTP_USERAGENT);
					this.headers = Collections.unmodifiableMap(theaders);
				}
			} finally {
				authLock.unlock();
			}
		}
	}

	/**
	 * openstack4j keeps its session per thread, so the caller's thread gets a client on the token
	 * of the login, which may have run on another thread.
	 */
	public org.openstack4j.api.OSClient.OSClientV3 getOSClientV3() {
		auth(false);
		return OSFactory.clientFromToken(osClient.getToken());
	}

	public String getCloud() {
		return cloud;
	}
	
	/**
	 * No map or no entry gives the default zone; an unknown zone id gives GMT.
	 */
	public TimeZone getTimeZone(String service) {
		if(NullCheck.isNullOrEmpty(timeZoneMap))
			return BillingUtils.DEFAULT_OS_TIME_ZONE;
		String s = (String) timeZoneMap.get(service);
		if(NullCheck.isNullOrEmpty(s))
			return BillingUtils.DEFAULT_OS_TIME_ZONE;
		return TimeZone.getTimeZone(s);
	}

	/**
	 * transformJPath must select a collection of objects; each is passed on with its "id". A bad
	 * path becomes an IllegalStateException.
	 */
	public void queryListJpath(String url, String transformJPath, final DataReceiver listener) throws HttpResponseException {
		auth(false);
		try {
			@SuppressWarnings("unchecked")
			Collection<Map<String, Object>> list = (Collection<Map<String, Object>>) Ason.getJson(
					BillingUtils.toMap(httpGet(url)), transformJPath, null);
			// Nothing selected means no callbacks.
			if(!NullCheck.isNullOrEmpty(list)) {
				for(Map<String, Object> obj:list) {
					listener.receive((String) obj.get("id"), obj, this);
				}
			}
		} catch (InvalidJsonPathException e) {
			logger.error("Error Fetching url "+url+" ::", e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Like queryListJpath, but the path must select one object.
	 */
	public void queryObjJpath(String url, String transformJPath, final DataReceiver listener) throws HttpResponseException {
		auth(false);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> obj = (Map<String, Object>) Ason.getJson(
					BillingUtils.toMap(httpGet(url)), transformJPath, null);
			if(!NullCheck.isNullOrEmpty(obj)) {
				listener.receive((String) obj.get("id"), obj, this);
			}
		} catch (InvalidJsonPathException e) {
			logger.error("Error Fetching url "+url+" ::", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Selects by query token through Ason.getObj, so no path error is caught here.
	 */
	public void queryObj(String url, String qToken, final DataReceiver listener) throws HttpResponseException {
		auth(false);
		Map<String, Object> obj = Ason.getObj(
				BillingUtils.toMap(httpGet(url)), qToken, null);
		if(!NullCheck.isNullOrEmpty(obj)) {
			listener.receive((String)obj.get("id"), obj, this);
		}
	}

	public void queryList(String url, String qToken, final DataReceiver listener) throws HttpResponseException {
		auth(false);
		Collection<Map<String, Object>> list = Ason.getList(
				BillingUtils.toMap(httpGet(url)), qToken, null);
		if(!NullCheck.isNullOrEmpty(list)) {
			for(Map<String, Object> obj:list) {
				listener.receive((String)obj.get("id"), obj, this);
			}
		}
	}

	/**
	 * Requests pages until one comes back short. With a limit of 100, pages of 100, 100 and 37
	 * take three requests; if a full page ends the data, one more request returns nothing and
	 * fetchSize becomes 0.
	 */
	@SuppressWarnings("unchecked")
	public void paginatedQuery(String url, String transformJPath, final DataReceiver listener) throws HttpResponseException {
		auth(false);
		boolean hasnoQuestionMark = url.indexOf('?') == -1;
		try {
			String marker = "";
			int limit = BillingUtils.JAWS_BATCH_OS_SIZE; int fetchSize = limit;
			while(fetchSize == limit) {
				// The first parameter opens the query string unless url already has one.
				String paginationFilter = hasnoQuestionMark ? "?limit="+limit : "&limit="+limit;
				if(!NullCheck.isNullOrEmpty(marker))
					paginationFilter += "&marker="+marker;
				Collection<Map<String, Object>> list = (Collection<Map<String, Object>>) Ason.getJson(
						BillingUtils.toMap(httpGet(url+paginationFilter)), transformJPath, null);
				if(!NullCheck.isNullOrEmpty(list)) {
					fetchSize = list.size();
					for(Map<String, Object> obj:list) {
						// The last id on a page becomes the marker, so the next page starts after
						// it.
						marker = (String)obj.get("id");
						listener.receive(marker, obj, this);
					}
				} else
					fetchSize = 0;

			}
		} catch (InvalidJsonPathException e) {
			logger.error("Error Fetching url "+url+" ::", e);
			throw new IllegalStateException(e);
		}
	}

	public String getId() {
		auth(false);
		return this.id;
	}

	/**
	 * url is a path relative to baseurl, and the answer is the raw body. A 401 clears id to force a
	 * new login, then the same path is requested once more.
	 */
	public String httpGet(String url) throws HttpResponseException {
		auth(false);
		try {
			return httpRequest.get(baseurl+url, headers);
		} catch (HttpResponseException e) {
			if(e.getResponseCode() == 401) {
				// Clearing id lets auth log in anew; a failure of the retried request goes to the
				// caller.
				id = null; auth(true);
				return httpRequest.get(baseurl+url, headers);
			} else
				throw e;
		}
	}
}

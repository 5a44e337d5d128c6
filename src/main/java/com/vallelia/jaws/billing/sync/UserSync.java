/*
 * Synchronizes the users of one cloud into the MongoDB "users" collection as a singleton
 * synchronizer. preSync loads the user filter, the role switch and the collection. sync then lists
 * the cloud's users and reads each one's groups and projects, with the roles held on each project
 * when role look-ups are on. It builds a per-cloud record that getUsersProject upserts under
 * cloud.<cloud> of the document whose _id is the user name. Users stored earlier for this cloud
 * but not written again lose that sub-document in a final unset pass. All writes go through one
 * DbWriter bound to the configuration's write transaction.
 */
package com.vallelia.jaws.billing.sync;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOneModel;
import com.vallelia.jaws.billing.pojo.Configuration;
import com.vallelia.jaws.billing.pojo.DataReceiver;
import com.vallelia.jaws.billing.pojo.OSClient;
import com.vallelia.jaws.billing.pojo.Range;
import com.vallelia.jaws.billing.utils.AsyncExecutor;
import com.vallelia.jaws.billing.utils.BillingUtils;
import com.vallelia.jaws.billing.utils.DbWriter;
import com.vallelia.jaws.billing.utils.HttpResponseException;
import com.vallelia.jaws.billing.utils.Supplier;
import com.vallelia.jaws.billing.utils.SyncTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brivefen.utils.NullCheck;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class UserSync extends AbstractSynchronizer {
	static final Logger logger = LoggerFactory.getLogger(UserSync.class);
	static final UserSync instance = new UserSync();
	Range defaultRange;
	public static UserSync getInstance() {
		return instance;
	}
	private UserSync() {
	}
	/**
	 * Names from BillingUtils.getUsers(). When set, only users whose name equals one of them are
	 * synced, and the unset pass is skipped because no name set is built.
	 */
	String[] usersFilter = null;
	/**
	 * Refreshed in each preSync. When true, getRoles queries roles and projects that yield no
	 * roles are left out of the record.
	 */
	boolean rolesInUserProfile = false;
	MongoDatabase mongoDb = null;
	/**
	 * Assigned in preSync, so preSync must run before sync.
	 */
	MongoCollection<Document> usersCollection = null;
	final String token = "projects";
	
	@Override
	void sync(Configuration configuration, OSClient os) throws HttpResponseException {
		
		// Any tenant filter turns the whole user sync off for this run.
		if (BillingUtils.getTenantFilters() != null) {
			return;
		}
		
		Set<String> availableUserNames = null;
		// The set is built only when stored users exist and no user filter is active; otherwise it
		// stays null and nothing is unset later. It starts with every stored _id that already has
		// an entry for this cloud, and it is synchronized because executor tasks remove names from
		// it.
		if (usersCollection.countDocuments() > 0 && NullCheck.isNullOrEmpty(usersFilter)) {
			availableUserNames = Collections.synchronizedSet(new HashSet<String>((int) usersCollection.countDocuments()));
			Document allactiveusers = new Document("cloud." + os.getCloud(), new Document("$exists", true));
			try (MongoCursor<Document> cursor = usersCollection.find(allactiveusers).iterator()){
				while (cursor.hasNext()) {
					Document next = cursor.next();
					String id = next.get("_id", String.class);
					availableUserNames.add(id);
				}
			}
		}
		
		final Set<String> availableUserNames1 = availableUserNames;
		
		SyncTransaction trans = configuration.getWriteTransaction();
		try(DbWriter writes = new DbWriter("Users", usersCollection, logger, configuration.getDbName())){
			try (AsyncExecutor userProjectExe = new AsyncExecutor(os.getCloud()+"Userproject");) {
				writes.setSession(trans.getClientSession());
				Collection<Map<String, Object>> users = getUserList(configuration, os);
				if (!NullCheck.isNullOrEmpty(users)) {
					users.forEach(user -> {
						debug("User :: {} ", ()->user);
						
						final String userName = (String) user.get("name");
						final String userid = (String) user.get("id");
						final String email = (String) user.get("email");
						
						try {
							final String url = BillingUtils.IDENTITY_API_EXT + "users/" + userid + "/projects";
							// In threaded mode each user's group and project reads run as one
							// executor task, and the task handles its own failures. Otherwise a
							// failure reaches the catch below.
							if (BillingUtils.MTHREADED_SYC) {
								userProjectExe.execute(()->{
									final Map<String, Object> billerUser = new HashMap<String, Object>(3);
									addUser(billerUser, os.getCloud(), userName, userid, email);
									try {
										final Collection<Map<String, Object>> groups = getGroups(configuration, os,
												billerUser);
										billerUser.put("groups", groups);
										getUsersProject(configuration, os, writes, user, userName, userid, billerUser,
												url, groups, availableUserNames1);
									} catch (HttpResponseException | RuntimeException e) {
										logger.error("Error Fetch project for User :" + userName, e);
										// A user not fully read keeps the entry it has.
										if (availableUserNames1 != null)
											availableUserNames1.remove(userName);
									}
								});
							} else {
								final Map<String, Object> billerUser = new HashMap<String, Object>(3);
								addUser(billerUser, os.getCloud(), userName, userid, email);
								final Collection<Map<String, Object>> groups = getGroups(configuration, os,
										billerUser);
								billerUser.put("groups", groups);
								getUsersProject(configuration, os, writes, user, userName, userid, billerUser,
										url, groups, availableUserNames1);
							}
						} catch (HttpResponseException e) {
							logger.error("Error syncing User " + userName + " on cloud " + os.getCloud() , e);
							if (availableUserNames1 != null)
								availableUserNames1.remove(userName);
						}
					});
					// Waits for every user task, so all removals from the set are done before the
					// unset pass reads it. The logged count is taken before that pass adds its
					// updates.
					userProjectExe.await();
					logger.info("Fetched {} Users on {} ",writes.getCnt(),os.getCloud());
				}
				// Users no longer found with projects on this cloud lose their entry for it
				if (!NullCheck.isNullOrEmpty(availableUserNames) && !cloudInError.contains(os.getCloud())) {
					// Example: a, b and c are stored for this cloud. a is written with projects, b
					// has no kept project and c is no longer listed. The set ends as {b, c}, and
					// both get cloud.<cloud> unset. The pass is skipped when getUserList failed
					// for this cloud.
					final Document update = new Document("$unset", new Document("cloud." + os.getCloud(), true));
					for (String userName : availableUserNames) {
						writes.add(new UpdateOneModel<Document>(new Document("_id", userName), update, BillingUtils.UPDATE_OR_INSERT));
					}
				}
			}
		}catch(RuntimeException e) {
			// Only runtime failures abort the transaction, and they are rethrown; the transaction
			// is closed on every path.
			trans.abort();
			throw e;
		}finally {
			trans.close();
		}
		
	}

	/**
	 * Writes the user only if at least one project returned roles (any project when role look-ups
	 * are off). The name is removed from availableUserNames only then, so a user left with no such
	 * project keeps the name and loses the cloud entry in the unset pass.
	 */
	void getUsersProject(Configuration configuration, OSClient os, DbWriter writes, Map<String, Object> user,
			final String userName, final String userid, final Map<String, Object> billerUser, String url,
			final Collection<Map<String, Object>> groups, Set<String> availableUserNames) throws HttpResponseException {
		// Each project returned for the user is passed to getRoles with its id, using the client
		// handed to the callback.
		os.queryList(url, token, (id, data, client) -> {
			Collection<String> roles= getRoles(configuration, client, user, (String) data.get("id"), groups);
			// getRoles returns null when roles in the user profile are disabled; the project is
			// then added without roles.
			if(!rolesInUserProfile || !NullCheck.isNullOrEmpty(roles)) {
				addProject(billerUser, os.getCloud(), data, roles);
				debug("listUserProjects userName {} userId {} cloud {} project {}", ()->id,()->userid, ()->client.getCloud(), ()->data);
			}
		});
		// Absent when no project was kept, in which case nothing is written for the user and its
		// name stays in the set.
		Map<String, List<Map<String, Object>>> projects = (Map<String, List<Map<String, Object>>>) billerUser.get("projects");
		if(!NullCheck.isNullOrEmpty(projects)) {
			if(availableUserNames!=null)
				availableUserNames.remove(userName);
			// The $set replaces only this cloud's sub-document and the top-level name, so entries
			// for other clouds on the same document remain.
			final Document update = new Document("$set", new Document("name", userName).append("cloud." + os.getCloud(), billerUser));
			writes.add(new UpdateOneModel<Document>(new Document("_id", userName), update, BillingUtils.UPDATE_OR_INSERT));
			debug("Added User {}", ()->billerUser);
		}
	}

	/**
	 * Starts the per-cloud record with the user id, and with the email only when it is non-empty.
	 */
	void addUser(final Map<String, Object> billerUser, final String cloudName, final String userName,
			final String userId, String email) {
		billerUser.put("id", userId);
		if(!NullCheck.isNullOrEmpty(email))
			billerUser.put("email",email);
	}
	 
	/**
	 * Orders project entries by name, ignoring case, so "alpha" sorts before "Beta".
	 */
	final static Comparator<Map<String, Object>> SORT_BY_NAME_CASE_INSENS_ASC = (o1,o2)->String.CASE_INSENSITIVE_ORDER.compare((String) o1.get("name"), (String)o2.get("name"));
	/**
	 * Groups projects by domain_id: the "projects" map holds, for each domain id, a list of
	 * id/name/roles entries, and both the map and the list are created on first use. The list is
	 * re-sorted after each add, so it stays ordered by name. Roles are stored as a read-only view
	 * and left out when null.
	 */
	void addProject(final Map<String, Object> billerUser, String cloudName, Map<String, Object> project, Collection<String> roles) {
		String domainId = (String) project.get("domain_id");
		String projectId = (String) project.get("id");
		Map<String, List<Map<String, Object>>> projects = (Map<String, List<Map<String, Object>>>) billerUser.get("projects");
		if (projects == null) {
			projects = new HashMap<String, List<Map<String, Object>>>(2);
			billerUser.put("projects", projects);
		}
		List<Map<String, Object>> list = projects.get(domainId);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			projects.put(domainId, list);
		}
		Map<String, Object> projectEntry = new HashMap<String, Object>(4);
		projectEntry.put("id", projectId);
		projectEntry.put("name", project.get("name"));
		if(roles!=null)
			projectEntry.put("roles", Collections.unmodifiableCollection(roles));
		list.add(projectEntry);
		list.sort(SORT_BY_NAME_CASE_INSENS_ASC);
	}

	/**
	 * Returns the user's groups as the identity API lists them, dropping empty records and
	 * removing each record's links field. getRoles uses this list to read each group's roles on a
	 * project.
	 */
	Collection<Map<String, Object>> getGroups(Configuration configuration, OSClient os, Map<String, Object> user)
			throws HttpResponseException {
		String userId = (String) user.get("id");
		String gurl = BillingUtils.IDENTITY_API_EXT + "users/" + userId + "/groups";
		String gtoken = "groups";

		final Collection<Map<String, Object>> groups = new ArrayList<Map<String, Object>>(4);
		os.queryList(gurl, gtoken, (id, data, client) -> {
			if (!NullCheck.isNullOrEmpty(data)) {
				data.remove("links");
				groups.add(data);
			}
		});
		return groups;
	}

	/**
	 * Collects the role names the user holds on the project, directly and through each group. A
	 * set is used, so a role granted both ways counts once. A failure on the direct roles
	 * propagates, while a failure for one group is logged and that group skipped. Returns null
	 * when role look-ups are off.
	 */
	Collection<String> getRoles(Configuration configuration, OSClient os, Map<String, Object> user, String projectId,
			Collection<Map<String, Object>> groups) throws HttpResponseException {
		if(rolesInUserProfile) {
			
			String userId = (String) user.get("id");
			String url = BillingUtils.IDENTITY_API_EXT + "projects/" + projectId + "/users/" + userId + "/roles";
			String token = "roles";
			
			final Collection<String> roles = new HashSet<String>(4);
			os.queryList(url, token, (id, data, client) -> {
				String name = (String) data.get("name");
				if (name != null)
					roles.add(name);
			});
			if (!NullCheck.isNullOrEmpty(groups)) {
				groups.forEach(group -> {
					String groupId = (String) group.get("id");
					final String rurl = BillingUtils.IDENTITY_API_EXT + "projects/" + projectId + "/groups/" + groupId
							+ "/roles";
					final String rtoken = "roles";

					try {
						os.queryList(rurl, rtoken, new DataReceiver() {
							@Override
							public void receive(String id, Map<String, Object> data, OSClient client)
									throws HttpResponseException {
								String name = (String) data.get("name");
								if (name != null)
									roles.add(name);

							}
						});
					} catch (HttpResponseException e) {
						logger.error("Error getting roles for User " + userId + " cloud " + os.getCloud(), e);
					}

				});
			}
			return roles;
		}
		return null;
	}

	/**
	 * Without a filter every listed user is kept. With a filter, a user is added once per filter
	 * entry equal to its name, so a name listed twice in the filter adds the user twice. Any
	 * failure marks the cloud in cloudInError, which blocks sync's unset pass for that cloud, and
	 * is then rethrown.
	 */
	Collection<Map<String, Object>> getUserList(Configuration configuration, OSClient os)
			throws HttpResponseException {
		String token = "users";
		String url = BillingUtils.IDENTITY_API_EXT + "users";
		final List<Map<String, Object>> usersList = new ArrayList<Map<String, Object>>();
		
		logger.info("Fetching Users on {}",os.getCloud());
		try {
			os.queryList(url, token, (id, data, client) -> {
				
				if(usersFilter==null) {
					usersList.add(data);
				}else {
					String name = (String) data.get("name");
					for (String un : usersFilter) {
						if(!NullCheck.isNullOrEmpty(name))
							if(name.equals(un))
								usersList.add(data);
					}	
				}
				
			});
			
		} catch (HttpResponseException e) {
			cloudInError.add(os.getCloud());
			throw e;
		} catch (RuntimeException e) {
			cloudInError.add(os.getCloud());
			throw e;
		}
		return usersList;
	}

	@Override
	void postSync(Configuration configuration) {
		
	}

	@Override
	void preSync(Configuration configuration) {
		// defaultRange and mongoDb are read only on the first call; the filter, the role switch
		// and the collection are read again on every call.
		if(defaultRange == null)
			defaultRange = configuration.getDefaultRange();
		
		usersFilter = BillingUtils.getUsers();
		rolesInUserProfile = BillingUtils.getEnableUserRoles(true);
		
		if(mongoDb == null)
			mongoDb = configuration.getMongoDb();
		usersCollection = mongoDb.getCollection("users");
	}

	/**
	 * Hands the suppliers to BillingUtils.debug with this class's logger, so callers pass wrapped
	 * values rather than computed strings.
	 */
	static void debug(String message, Supplier<?>... paramSuppliers) {
		BillingUtils.debug(logger, message, paramSuppliers);
	}

}

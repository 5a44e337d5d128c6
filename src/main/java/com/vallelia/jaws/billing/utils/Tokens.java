/*
 * Shared string keys and service identifiers for reading and writing maps and stored records, such
 * as the status, start time, action, flavor id and image id keys that InstanceRangeWalker reads.
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * add nothing.
 */
package com.vallelia.jaws.billing.utils;

public interface Tokens {

	public static final String COMPUTE_SERVICE_ID = "compute";
	public static final String CINDER_SERIVCE_ID = "cinder";
	public static final String IDENTITY_SERVICE_ID = "identity";

	/**
	 * The primary key field name MongoDB gives every document.
	 */
	public static final String _ID_MONGOID = "_id";

	public static final String PRICE_TOKEN = "price";
	public static final String TIMESTAMP_TOKEN = "timestamp";
	/**
	 * PRICE_TYPE_TOKEN and PRICETYPE_TOKEN hold the same value, so both name the same key.
	 */
	public static final String PRICE_TYPE_TOKEN = "pricetype";
	public static final String VOLUMES_TOKEN = "volumes";

	public static final String INSTANCES_TOKEN = "instances";
	public static final String BILLABLE_HRS_TOKEN = "billablehrs";

	public static final String CLOUD_TOKEN = "cloud";

	public static final String EMAIL_TOKEN = "email";
	public static final String NAME_TOKEN = "name";
	public static final String TENANTID_TOKEN = "tenantid";
	public static final String DELETED_BY_BATCH_AT_TOKEN = "deletedbybatchat";

	/**
	 * InstanceRangeWalker reads the stored record's status under this key and passes it to
	 * BillingUtils.isChargeableStatus.
	 */
	public static final String STATUS_TOKEN = "status";
	public static final String ID_TOKEN = "id";
	public static final String TYPE_TOKEN = "type";
	public static final String RAM_TOKEN = "ram";
	public static final String RAM_GB_TOKEN = "ramgb";
	public static final String BATCHUPDATED_TOKEN = "batchupdated";

	public static final String PROJECT_ID_TOKEN = "project_id";
	public static final String ALL_TENANTS_TOKEN = "all_tenants";
	public static final String SERVER_TOKEN = "server";
	public static final String IMAGEREF_TOKEN = "imageref";
	public static final String OSEXTENDEDVOLUMESATTACHED_TOKEN = "osextendedvolumesattached";
	public static final String LAUNCHEDAT_TOKEN = "launchedat";
	public static final String CREATED_TOKEN = "created";
	public static final String UPDATED_TOKEN = "updated";

	/**
	 * Each server action map holds its start time under STARTTIME_TOKEN, cast to Long, and its
	 * action name under ACTION_TOKEN.
	 */
	public static final String STARTTIME_TOKEN = "starttime";
	public static final String ACTION_TOKEN = "action";
	public static final String FLAVOR_TOKEN = "flavor";
	/**
	 * InstanceRangeWalker overwrites these id keys in its copy of the stored record on resize and
	 * rebuild.
	 */
	public static final String FLAVORID_TOKEN = "flavorid";
	public static final String IMAGE_TOKEN = "image";
	public static final String IMAGEID_TOKEN = "imageid";

	public static final String PROJECTS_TOKEN = "projects";
	public static final String BILLITEMS_TOKEN = "billitems";
	public static final String END_TOKEN = "end";
	public static final String START_TOKEN = "start";
	public static final String AMOUNT_TOKEN = "amount";
	public static final String ROLES_TOKEN = "roles";
	public static final String HOURS_TOKEN = "hrs";

	public static final String PRICESUBTYPE_TOKEN = "pricesubtype";
	public static final String PRICETYPE_TOKEN = "pricetype";
	public static final String UNIT_TOKEN = "units";
	public static final String UNITPRICE_TOKEN = "perunitprice";
	public static final String DOMAINID_TOKEN = "domainid";
	public static final String ACTIONS_TOKEN = "actions";
	public static final String FLAVOR_OBJ_TOKEN = "flavorObj";
	public static final String IMAGE_OBJ_TOKEN = "imageObj";

	public static final String BLOCKSTORAGE_TOKEN = "blockstorage";
	/**
	 * Same value as COMPUTE_SERVICE_ID.
	 */
	public static final String COMPUTE_TOKEN = "compute";
	public static final String RANGE_TOKEN = "range";

	public static final String PRICING_TOKEN = "pricing";
	public static final String RESOURCE_TOKEN = "resource";

}

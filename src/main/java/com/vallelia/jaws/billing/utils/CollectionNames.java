/*
 * Collection name constants, reachable as plain field names by implementing or importing code.
 */
package com.vallelia.jaws.billing.utils;

public interface CollectionNames {

  String FLAVORS_COLL = "flavors";
  String IMAGES_COLL = "images";
  String PRICING_COLL = "pricing";
  String TENANTS_COLL = "tenants";
  String VOLUMES_COLL = "volumes";
  String INSTANCES_LOGS_COLL = "instances_logs";
  String INSTANCES_COLL = "instances";
  String USERS_COLL = "users";
}

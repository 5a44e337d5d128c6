/*
 * Prints the command-line usage text for every batch operation and its accepted parameters to
 * standard output, and does nothing else.
 */
package com.vallelia.jaws.billing.sync;

import com.vallelia.jaws.billing.pojo.Configuration;

public final class HelpMessage implements Synchronizer {
	
	@Override
	public void sync(Configuration configuration) {
		// The first lines give the general call form and the list of accepted operation names. The
		// default is the billing-only job.
		System.out.println("Usage: .billing.sh <batchOperation> [-tenants] [-users] [-in] [-out] [-data] [-delta] [-userroles]");
		System.out.println("\tbatchOperation(Optional): default to 'billingOnly' , Possible values 'images','favors','users','tenants','usersandtenants','price','billing','billingOnly','import','export','email','eom','help'");
		// The billing entries say that `-users` and `-tenants` exclude each other, and that
		// `-tenants` wins if both are given.
		System.out.println("\t\t- 'billingOnly' -> Runs only the Billing Job , generated bill for all the tenants/cloud configured in billing.json file.");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -users comma seperated user names (Case Sensitive) eg: Alex.Sample,Sam2.Example , cannot be used along with -tenants parameter, If both were used -tenants has higher precedence");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -tenants space seperated tenant,cloud names (Case Sensitive) eg: <someTenantId>,JSE3 <otherTenantId>,JSE4 , cannot be used along with -users parameter, If both were used -tenants has higher precedence");
		System.out.println("\t\t- 'billing' -> Runs Billing Job but after running sync on ('images','favors','users' and 'tenants') , generated bill for all the tenants/cloud configured in billing.json file.");
		System.out.println("\t\t\t\t\t\t\tParameters same as 'billingOnly'");
		System.out.println("\t\t- 'email' -> Runs Email Job but after running sync on ('billing') , generated html/pdf bills for all the tenants/cloud configured in billing.json file and send email to Biller/AdminBiller role users.");
		System.out.println("\t\t\t\t\t\t\tParameters same as 'billingOnly'");
		// These are the plain data-sync operations. For 'users' and 'tenants', the text says that
		// when both filters are given, the other parameter is ignored.
		System.out.println("\t\t- 'images' -> Runs Synchronization of Images data.");
		System.out.println("\t\t- 'favors' -> Runs Synchronization of Flavors data.");
		System.out.println("\t\t- 'users' -> Runs Synchronization of Users data.");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -users comma seperated user names (Case Sensitive) eg: Alex.Sample,Sam2.Example , cannot be used along with -tenants parameter, If both were used -tenants will be ignored");
		System.out.println("\t\t- 'tenants' -> Runs Synchronization of Tenants data.");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -tenants space seperated tenant,cloud names (Case Sensitive) eg: <someTenantId>,JSE3 <otherTenantId>,JSE4 , cannot be used along with -users parameter, If both were used -users will be ignored");
		// The price operation takes a sub-command (GET, ADD, SET or DEL) followed by its
		// positional arguments.
		System.out.println("\t\t- 'price' -> Runs Price management operation. Parameter format <GET/SET/ADD/DEL> <priceType> <priceSubType> <price>");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : GET needs no parameters");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : ADD <priceType> <priceSubType(Optional)> <price>");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : SET <id> <newprice>");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : DEL <id> or all");
		// Per the text, import and export take `-data` as one name, a comma list or 'all', an
		// optional file name that defaults to the collection name plus ".gz", and an optional
		// `-purge` flag.
		System.out.println("\t\t- 'import' -> Importes the data into the database from a ZIP/Gz file. Parameters -data,-in<Optional>,-purge<Optional> ");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -data followed by name of the collection that need to be imported or comma seperated names or 'all'");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -in followed by name of the file that should be imported, if not specified then collectionname.gz file will be taken. For all (-data value) a zip file location should be specified.");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -purge true or false , If true then data will be purged before import");
		System.out.println("\t\t- 'export' -> Exports the data from the database base to ZIP/Gz file. Parameters -data,-out<Optional>,-purge<Optional> ");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -data followed by name of the collection that need to be imported or comma seperated names or 'all'");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -out followed by name of the file that should be imported, if not specified then collectionname.gz file will be taken. For all (-data value) a zip file location should be specified.");
		System.out.println("\t\t- \t\t\t\t\tAccepted Parameters : -purge true or false , If true then data will be purged after export");
		// The end-of-month job accepts two boolean flags, `-reset` and `-archive`, both documented
		// as defaulting to false.
		System.out.println("\t\t- 'eom' -> Runs EndOfMonth batch Job. Generate html Invoice, Send Email, Archive data , reset billing data and upload invoice to cloud");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -reset true or false , default false");
		System.out.println("\t\t\t\t\t\t\tAccepted Parameters : -archive true or false , default false");
	}
}

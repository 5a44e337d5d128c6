#!/usr/bin/env bash
# Runs the billing batch: ./billing.sh <operation> [flags]. Settings files are read from the
# classpath or from the paths in BILLING_JSON, AUTH_JSON, PRICEDEF_JSON, PRICERULE_JSON and the
# *DBMAPPING_JSON variables. Needs `mvn -B package` first.
home="$(cd "$(dirname "$0")" && pwd)"
export BILLS_TMPLTS="${BILLS_TMPLTS:-$home/templates}"
exec java -Dbrivefen.json.immutable=false -Dbrivefen.json.retsingle=false -Dason.decimal=double \
  -cp "$home/target/billing-1.0.jar:$home/target/lib/*" com.vallelia.jaws.billing.Main "$@"

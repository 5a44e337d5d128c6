#!/usr/bin/env bash
# Starts the stand-ins (OpenStack, MongoDB, SMTP) on 127.0.0.1 and prints the settings a run
# needs. Arguments: data file, OpenStack port, MongoDB port, SMTP port, uploads folder, mails
# folder (see stubs/java/stubs/StandIns.java). Needs `mvn -B package` first.
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -cp "target/classes:target/test-classes:$(cat target/stubs.classpath)" stubs.StandIns "$@"

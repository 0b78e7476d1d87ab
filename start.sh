#!/usr/bin/env bash
# Starts the app in Robolectric as the phone's launcher would, on a fresh install, and takes a command a line.
# It reaches the gear hub stand-in at 127.0.0.1:${HUB_PORT:-8000} (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="${HUB_PORT:-8000}" \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.elrovex.gearbox.Start

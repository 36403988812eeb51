#!/usr/bin/env bash
# Builds the plug-in (without tests), lays out target/es-home and starts a real Elasticsearch 8.14.3 node on
# 127.0.0.1 (HTTP port 9200, or the first argument) with the plug-in installed under plugins/siren-federate.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)"
export JAVA_HOME
mvn -B -q package -DskipTests
# the plug-in reads host internals by reflection (thread pool executors, search service, point-in-time ids, ...):
# open the host's packages to it, as the classpath that the tests run on does
unzip -Z1 target/es-home/lib/elasticsearch-8.14.3.jar | grep '/.*\.class$' | sed 's|/[^/]*$||' | sort -u \
    | sed 's|/|.|g; s|^|--add-opens=org.elasticsearch.server/|; s|$|=ALL-UNNAMED|' > target/es-home/opens.args
exec "$JAVA_HOME/bin/java" -Xms1g -Xmx1g --module-path target/es-home/lib --add-modules ALL-MODULE-PATH \
    --add-opens java.base/java.nio=ALL-UNNAMED @target/es-home/opens.args \
    start/Start.java target/es-home "${1:-9200}"

#!/usr/bin/env bash
# L'arrencada: el servidor de descàrregues de stubs/ i l'app sota Robolectric (Inici, a src/test).
# Cada línia de l'entrada és un missatge del pont, un JSON com els que la part web envia a androidBridge,
# o el text d'un botó del diàleg obert.
set -eu
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
bash stubs/servidor.sh
trap 'kill "$(cat target/nginx.pid)" 2>/dev/null' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=target/hosts \
    -Djavax.net.ssl.trustStore=target/servidor.p12 -Djavax.net.ssl.trustStorePassword=radars \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore cat.xoriguer.radars.Inici

#!/usr/bin/env bash
# Developer check: compiles the given source files (default: all of src/main/java and stubs) against the
# build's class path without Maven; prints javac's errors. Run `mvn -q generate-sources` once first.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=$(mktemp -d)
if [ $# -eq 0 ]; then set -- $(find src/main/java stubs -name '*.java' 2>/dev/null); fi
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath src/main/java:stubs:target/generated-sources/r -implicit:none "$@" 2>&1
rc=$?; rm -rf "$out"; exit $rc

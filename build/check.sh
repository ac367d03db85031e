#!/usr/bin/env bash
# Quick compile check while writing code: javac of src/main/java against the resolved class path.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
bash build/resources.sh >/dev/null || { echo "aapt failed"; bash build/resources.sh; exit 1; }
out=$(mktemp -d)
javac -nowarn -Xmaxerrs 2000 -encoding UTF-8 -d "$out" -cp "$(cat target/cp.txt):target/classes" \
    $(find src/main/java target/generated-sources/r -name '*.java') 2>&1 | grep -v '^Note:'
rm -rf "$out"

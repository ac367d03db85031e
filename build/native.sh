#!/usr/bin/env bash
# Builds the phrase spotter stand-in (stubs/phrasespotter) against the JDK's jni.h into
# target/native/libphrase_spotter_sh.so, the folder the test JVM gets as java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wextra -std=c11 -I "$jdk/include" -I "$jdk/include/linux" \
    -o target/native/libphrase_spotter_sh.so stubs/phrasespotter/phrase_spotter.c

#!/usr/bin/env bash
# Build step: makes the stand-in server's self-signed certificate (for api.houndify.com,
# api.clarifai.com and localhost) once. The same PKCS12 file is the stand-in's key store and the
# test JVM's trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
STORE=target/stub-keystore.p12
[ -f "$STORE" ] && exit 0
mkdir -p target
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:api.houndify.com,dns:api.clarifai.com,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$STORE" -storepass changeit -keypass changeit

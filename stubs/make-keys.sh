#!/usr/bin/env bash
# Stand-in for the servers' certificates: a self-signed key for the lab stand-in's three names,
# and a trust store (the JDK's CAs plus that key) that the app's JVM trusts. Made once a build.
set -euo pipefail
target=$1
keys="$target/stub-keys.jks"; trust="$target/stub-trust.jks"
[ -f "$trust" ] && exit 0
mkdir -p "$target"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
keytool -genkeypair -alias lab -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=config-server.example" \
  -ext "SAN=dns:config-server.example,dns:kosher.example,dns:store.example" \
  -keystore "$keys" -storepass changeit -keypass changeit -storetype PKCS12
keytool -exportcert -alias lab -keystore "$keys" -storepass changeit -file "$target/stub.cer"
cp "$java_home/lib/security/cacerts" "$trust"; chmod u+w "$trust"
keytool -importcert -noprompt -alias lab -file "$target/stub.cer" -keystore "$trust" -storepass changeit

#!/usr/bin/env bash
# Called by the pom (generate-test-resources): from stubs/servers/hosts writes into target/stand-in
#  hosts       every listed host and localhost on the loopback address (for -Djdk.net.hosts.file)
#  server.p12  a self-signed certificate for those names with its key (read by StandInServer)
#  trust.p12   that certificate alone (for -Djavax.net.ssl.trustStore)
set -euo pipefail
B=$1; O=$2/stand-in; P=stand-in
names=$(sed -e 's/#.*//' "$B/stubs/servers/hosts" | awk 'NF { print $1 }' | sort -u | tr '\n' ' ')
mkdir -p "$O"
echo "127.0.0.1 localhost $names" > "$O/hosts"
san="dns:localhost$(for n in $names; do printf ',dns:%s' "$n"; done)"
if [ -f "$O/trust.p12" ] && [ "$(cat "$O/names" 2>/dev/null)" = "$san" ]; then exit 0; fi
rm -f "$O/server.p12" "$O/trust.p12" "$O/cert.der"
keytool -genkeypair -alias $P -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext "SAN=$san" \
  -keystore "$O/server.p12" -storetype PKCS12 -storepass $P -keypass $P >/dev/null 2>&1
keytool -exportcert -alias $P -keystore "$O/server.p12" -storepass $P -file "$O/cert.der" >/dev/null 2>&1
keytool -importcert -noprompt -alias $P -file "$O/cert.der" -keystore "$O/trust.p12" -storetype PKCS12 \
  -storepass $P >/dev/null 2>&1
echo "$san" > "$O/names"

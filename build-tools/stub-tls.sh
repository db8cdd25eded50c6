#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-resources).
# Makes the TLS material of the local payment servers (stubs/.../server) with keytool (nothing committed, nothing downloaded):
#   OUT/stub-server.p12  key pair + self-signed certificate, SubjectAltName = every DNS_NAME and 127.0.0.1
#   OUT/stub-server.crt  that certificate (PEM), e.g. for curl --cacert
#   OUT/stub-trust.p12   truststore holding only that certificate (-Djavax.net.ssl.trustStore)
# Kept between builds while the name list is unchanged (OUT/san.txt); `mvn clean` makes new ones.
# usage: stub-tls.sh KEYTOOL OUT PASSWORD DNS_NAME...
set -euo pipefail
keytool=$1 out=$2 pass=$3
shift 3
san="$(printf 'dns:%s,' "$@")ip:127.0.0.1"
if [ -s "$out/stub-server.p12" ] && [ -s "$out/stub-trust.p12" ] && [ "$(cat "$out/san.txt" 2>/dev/null)" = "$san" ]; then
  exit 0
fi
mkdir -p "$out"
rm -f "$out/stub-server.p12" "$out/stub-server.crt" "$out/stub-trust.p12" "$out/san.txt"
"$keytool" -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=$1, O=local stub" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/stub-server.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -rfc -alias stub -keystore "$out/stub-server.p12" -storepass "$pass" \
  -file "$out/stub-server.crt"
"$keytool" -importcert -noprompt -alias stub -file "$out/stub-server.crt" \
  -storetype PKCS12 -keystore "$out/stub-trust.p12" -storepass "$pass"
echo "$san" > "$out/san.txt"

#!/usr/bin/env bash
# Makes, at build time, the certificate and hosts file for the stand-in backend server
# (stubs/server): a key store server.p12 for the server, a trust store trust.p12 holding its
# certificate, and a hosts file (for -Djdk.net.hosts.file) pointing the app's hosts at this machine.
# Usage: make-cert.sh OUTPUT_DIR [ADDRESS]   (ADDRESS: the loopback address, 127.0.0.1 by default)
set -euo pipefail

OUT="${1:?usage: make-cert.sh OUTPUT_DIR [ADDRESS]}"
ADDR="${2:-127.0.0.1}"
PASS=stubpass
HOSTS="service.example app.example app-server.example api.example lessons.example courses.example content.example"

if [[ -f "$OUT/server.p12" && -f "$OUT/trust.p12" && -f "$OUT/hosts" ]] && grep -q "^$ADDR " "$OUT/hosts"; then
    exit 0
fi

mkdir -p "$OUT"
rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.pem" "$OUT/hosts"

SAN=""
for h in $HOSTS localhost; do
    SAN="${SAN}dns:$h,"
done
SAN="${SAN}ip:$ADDR"

keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=service.example" -ext "SAN=$SAN" \
    -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS"

keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass "$PASS" \
    -file "$OUT/server.pem"

keytool -importcert -noprompt -alias stub -file "$OUT/server.pem" \
    -storetype PKCS12 -keystore "$OUT/trust.p12" -storepass "$PASS"

{
    echo "$ADDR localhost"
    echo "$ADDR $HOSTS"
} > "$OUT/hosts"

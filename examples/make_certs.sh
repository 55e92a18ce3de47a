#!/usr/bin/env bash
# Makes the certificates and keys that the secure BLE example and tests use, on this machine (openssl;
# EC P-256, keys as PKCS#8 PEM), into the folder given (default target/certs):
#   maker-a-root -> maker-a-ca -> lamp-1, lamp-3   (luminaires from manufacturer A, unclaimed)
#                               lamp-5           (the same, with a version 1 certificate: no extensions)
#   maker-b-root -> maker-b-ca -> lamp-2           (a luminaire from another manufacturer)
#   site-root -> user (the user's operational certificate), lamp-4 (a claimed luminaire)
#   app (the app's claiming certificate, self-signed)
set -euo pipefail
dir=${1:-target/certs}
mkdir -p "$dir"
cd "$dir"
key() { openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$1.key"; }
root() { key "$1"; openssl req -new -x509 -key "$1.key" -subj "$2" -days 3650 -out "$1.pem"; }
issue() { # name subject issuer [extensions]
  key "$1"
  printf '%s\n' "${4:-keyUsage=critical,digitalSignature,keyAgreement}" > "$1.ext"
  openssl req -new -key "$1.key" -subj "$2" |
    openssl x509 -req -CA "$3.pem" -CAkey "$3.key" -CAcreateserial -days 3650 -extfile "$1.ext" -out "$1.pem" 2>/dev/null
}
root maker-a-root "/O=Maker A/CN=Maker A Root"
issue maker-a-ca "/O=Maker A/CN=Maker A Devices" maker-a-root basicConstraints=critical,CA:TRUE
issue lamp-1 "/O=Maker A/CN=lamp-1" maker-a-ca
issue lamp-3 "/O=Maker A/CN=lamp-3" maker-a-ca
key lamp-5
openssl req -new -key lamp-5.key -subj "/O=Maker A/CN=lamp-5" |
  openssl x509 -req -CA maker-a-ca.pem -CAkey maker-a-ca.key -CAcreateserial -days 3650 -out lamp-5.pem 2>/dev/null
root maker-b-root "/O=Maker B/CN=Maker B Root"
issue maker-b-ca "/O=Maker B/CN=Maker B Devices" maker-b-root basicConstraints=critical,CA:TRUE
issue lamp-2 "/O=Maker B/CN=lamp-2" maker-b-ca
root site-root "/O=Site/CN=Site Root"
issue user "/O=Site/CN=user" site-root
issue lamp-4 "/O=Site/OU=device/CN=lamp-4" site-root
root app "/O=App/CN=app"

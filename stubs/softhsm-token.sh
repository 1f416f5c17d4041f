#!/bin/bash
# Stand-in for the eID card's PKCS#11 middleware and card: sets up a SoftHSM2 token holding the card's
# authentication key and certificate, labelled "Authentication", and its CA certificate beside it,
# from a card folder (default stubs/card), and prints the token's slot number. A second argument gives
# another authentication certificate for the same key (e.g. stubs/ocsp/revoked-auth.der).
# SOFTHSM2_CONF names SoftHSM's settings (written, with a token folder beside it, when missing); when
# windir is set, "$windir\System32\beidpkcs11.dll" is made a link to libsofthsm2.so.
set -e
card=${1:-stubs/card}
cert=${2:-$card/3F00DF005038}
lib=/usr/lib/softhsm/libsofthsm2.so
pin=$(cat "$card/PIN")
if [ -n "$SOFTHSM2_CONF" ] && [ ! -f "$SOFTHSM2_CONF" ]; then
    mkdir -p "$SOFTHSM2_CONF.tokens"
    echo "directories.tokendir = $SOFTHSM2_CONF.tokens" > "$SOFTHSM2_CONF"
fi
if [ -n "$windir" ]; then
    mkdir -p "$(dirname "$windir")"
    ln -sf "$lib" "$windir\\System32\\beidpkcs11.dll"
fi
label="eID $(date +%s%N)"
slot=$(softhsm2-util --init-token --free --label "$label" --so-pin 12345678 --pin "$pin" | grep -o 'slot [0-9]*' | cut -d' ' -f2)
softhsm2-util --import "$card/AuthKey.pem" --token "$label" --label Authentication --id 01 --pin "$pin" >&2
pkcs11-tool --module "$lib" --slot "$slot" --login --pin "$pin" --write-object "$cert" --type cert --id 01 --label Authentication >&2
pkcs11-tool --module "$lib" --slot "$slot" --login --pin "$pin" --write-object "$card/3F00DF00503A" --type cert --id 02 --label CA >&2
echo "$slot"

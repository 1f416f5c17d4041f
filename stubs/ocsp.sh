#!/bin/bash
# Stand-in for the eID OCSP server: openssl ocsp on port 80, answering for the sample card's CA
# from stubs/ocsp/index.txt (its issued and revoked serials).
cd "$(dirname "$0")/.." || exit 1
exec openssl ocsp -index stubs/ocsp/index.txt -port 80 -rsigner stubs/ocsp/ca.pem -rkey stubs/ocsp/ca-key.pem \
    -CA stubs/ocsp/ca.pem -ndays 1

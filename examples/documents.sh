#!/usr/bin/env bash
# Prints the applet's MULTIPLE_DOC_SDT parameter for the documents given: Base64 of the JSON array
# of {DocumentLocation (absolute file: URL), DocumentOTP (otp-0, otp-1, ...), DocumentFriendlyName
# (the file name)}. Append it to a parameters file: examples/documents.sh a.pdf b.pdf >> applet.properties
set -euo pipefail
json=""
n=0
for doc in "$@"; do
    json="$json${json:+,}{\"DocumentLocation\":\"file:$(realpath "$doc")\",\"DocumentOTP\":\"otp-$n\",\"DocumentFriendlyName\":\"$(basename "$doc")\"}"
    n=$((n + 1))
done
echo "MULTIPLE_DOC_SDT=$(printf '[%s]' "$json" | base64 -w0)"

#!/usr/bin/env bash
# Builds libopenssl-ext.so (src/main/jni) over Debian's OpenSSL, and libcrypto-ndk.so and
# libssl-ndk.so as empty libraries linked to Debian's, for OpenSSL.java's loadLibrary calls.
# Usage: build/native.sh <jni header dir> <output dir> <java home>
set -euo pipefail
cd "$(dirname "$0")/.."
headers=$1 out=$2 jhome=$3
mkdir -p "$out"
gcc -shared -fPIC -x c /dev/null -Wl,--no-as-needed -lcrypto -o "$out/libcrypto-ndk.so"
gcc -shared -fPIC -x c /dev/null -Wl,--no-as-needed -lssl -lcrypto -o "$out/libssl-ndk.so"
gcc -shared -fPIC -Wall -I"$headers" -I"$jhome/include" -I"$jhome/include/linux" \
  src/main/jni/openssl-ext.c -o "$out/libopenssl-ext.so" -Wl,--no-undefined -lcrypto

#!/usr/bin/env bash
# Builds each stubs/jni/<name>.c into <out>/lib<name>.so with the machine's gcc and the JDK's JNI headers.
# Usage: jni.sh <java-home> <jni-src-dir> <out-dir>
set -euo pipefail
JH=$1 SRC=$2 OUT=$3
mkdir -p "$OUT"
for c in "$SRC"/*.c; do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$c" -o "$OUT/lib$(basename "$c" .c).so" -lpthread
done

#!/usr/bin/env bash
# Unzips every <dir>/*.aar into <out>/<name>/ (maven-dependency-plugin cannot unpack type aar itself).
# Usage: extract-aars.sh <aar-files-dir> <out-dir>
set -euo pipefail
IN=$1 OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
[ -d "$IN" ] || exit 0
for f in "$IN"/*.aar; do
  [ -e "$f" ] || continue
  d="$OUT/$(basename "$f" .aar)"
  mkdir -p "$d"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$f" -d "$d"
  else
    (cd "$d" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$f")
  fi
  # keep the POM (copy-dependencies copyPom=true) beside it: AarOrder reads the dependencies from it
  if [ -f "${f%.aar}.pom" ]; then cp "${f%.aar}.pom" "$d/pom.xml"; fi
done
echo "extracted $(ls "$OUT" | wc -l) AARs into $OUT"

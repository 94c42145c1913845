#!/usr/bin/env bash
# Runs aapt (v1) over the app's res plus every unpacked AAR's res.
# Usage: aapt-package.sh <aars-dir> <manifest> <app-res-dir> <android-include-jar> <gen-dir> <out.ap_> [assets-dir] [java-src-dir]
# An R class is generated for the app's package and for the package of every AAR that has resources,
# except where <java-src-dir> already holds that package's R.java.
set -euo pipefail
AARS=$1 MANIFEST=$2 APPRES=$3 INCLUDE=$4 GEN=$5 OUT=$6 ASSETS=${7:-} JAVASRC=${8:-}
AAPT=${AAPT:-aapt}
# aapt v1 rejects some constructs that newer AARs (built for aapt2) contain: rewrite them in place first
"${JAVA_CMD:-java}" "$(dirname "$0")/AarResFix.java" "$AARS"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
res_args=(-S "$APPRES")
pkgs=()
# libraries before the libraries they depend on: for a resource defined twice the first -S wins
mapfile -t ordered < <("${JAVA_CMD:-java}" "$(dirname "$0")/AarOrder.java" "$AARS")
for name in "${ordered[@]}"; do
  d="$AARS/$name"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    # an R class is only useful for a library that has resources (R.txt non-empty)
    if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [ -s "$d/R.txt" ]; then
      if [ -n "$JAVASRC" ] && [ -f "$JAVASRC/${p//.//}/R.java" ]; then
        echo "skipping R for $p: $JAVASRC/${p//.//}/R.java exists"
      else
        pkgs+=("$p")
      fi
    fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$OUT")"
asset_args=()
# INCLUDE may name several jars/apks separated by ":"; the first is searched first
inc_args=(); IFS=: read -ra incs <<< "$INCLUDE"; for i in "${incs[@]}"; do inc_args+=(-I "$i"); done
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${inc_args[@]}" -J "$GEN" -F "$OUT" \
  --extra-packages "$extra" "${res_args[@]}" "${asset_args[@]}" \
  2>&1 | { grep -v 'ResourceType W\|nothing matches overlay\|Package not found for resource #01010647' || true; }

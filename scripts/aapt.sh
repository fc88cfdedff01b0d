#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, and their resources are merged with the app's by Debian's aapt into
# target/resources.ap_ (read by Robolectric) and R classes under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
out=target/aar-unpacked
mkdir -p "$out" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d target/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf target/classes/META-INF
# androidx.test AARs (Robolectric's own): classes for the tests only.
mkdir -p target/test-classes
for aar in target/test-aars/*.aar; do
  unzip -q -o -p "$aar" classes.jar > target/test-aar.jar
  unzip -q -o target/test-aar.jar -d target/test-classes
done
rm -rf target/test-aar.jar target/test-classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  --custom-package com.drasano.idepstech --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
# The app's own Manifest class is committed (com.drasano.idepstech.Manifest); aapt writes another.
find target/generated-sources/r -name Manifest.java -delete

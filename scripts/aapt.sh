#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds the resources with Debian's aapt.
# $1: the build folder (target). Run by Maven at initialize.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
gen=$out/generated-sources/r
rm -rf "$out/aar-x" "$gen"
mkdir -p "$out/classes" "$out/aar-x" "$gen/fc/manager"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/fc/manager" -F "$out/resources.ap_"
# src/main/java/fc/manager/Manifest.java already holds the permission class that aapt writes
rm -f "$gen/fc/manager/Manifest.java"
for p in "${packages[@]}"; do
  mkdir -p "$gen/${p//.//}"
  sed "s/^package fc\.manager;/package $p;/" "$gen/fc/manager/R.java" > "$gen/${p//.//}/R.java"
done

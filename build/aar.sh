#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/<main|test>: their classes go
# into target/classes (test: target/test-classes); for main, aapt then builds R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/../target"
if [ "$1" = test ]; then out=test-classes; else out=classes; fi
res=() pkgs=()
for aar in aar/$1/*.aar; do
  dir=aar/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -oq "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -oq "$jar" -d "$out" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
[ "$1" = test ] && exit 0
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_

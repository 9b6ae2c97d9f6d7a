#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar/{main,test}, puts their classes on the class paths, makes their resources readable by
# aapt1, and runs aapt once over the app's and the AARs' resources to make R.java and target/app.ap_.
set -euo pipefail
base="$1"
target="$base/target"
framework="$2"
res_args=(-S "$base/src/main/res")
packages=(com.selvotro.warspear.fcm com.selvotro.google.apihelper)
for scope in main test; do
  [ "$scope" = main ] && classes="$target/classes" || classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$scope/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
      done
      # aapt1 (platform 29) reads neither <id name=".."/> nor attributes that came after API 29.
      [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' || true
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/aapt" -F "$target/app.ap_"
# For the permission the manifest declares aapt also writes a Manifest class, which would clash with
# the project's own com.selvotro.warspear.Manifest; nothing reads the generated one.
rm -f "$target/generated-sources/aapt/com/selvotro/warspear/Manifest.java"

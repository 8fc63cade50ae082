#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class paths and packs the app's resources with Debian's aapt.
# Maven puts no AAR on a class path, so each AAR's classes.jar (and libs/*.jar) is unzipped into
# target/classes, or target/test-classes for the test-only ones. aapt then packs the manifest, res,
# assets and every main AAR's res into target/resources.ap_, which Robolectric loads, and writes the
# AARs' own R classes, which their code reads at run time.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
work=$target/aar-res
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack_classes() { # aar, destination
  local tmp=$work/tmp
  rm -rf "$tmp" && mkdir -p "$tmp"
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -rf "$tmp"
}

packages=()
res_dirs=()
for aar in "$aars"/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$target/classes"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$work/$name" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
  if [ -d "$work/$name/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the android:lStar attribute.
    find "$work/$name/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res_dirs+=(-S "$work/$name/res")
  fi
done
for aar in "$aars"/all/*.aar; do
  if [ ! -f "$aars/main/$(basename "$aar")" ]; then unpack_classes "$aar" "$target/test-classes"; fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package ru.cymeno.camera.generated --extra-packages "$extra"

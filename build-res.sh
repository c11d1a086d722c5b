#!/bin/sh
# Run by exec-maven-plugin in generate-sources, cwd = project basedir.
# Needs: target/aar/*.aar (maven-dependency-plugin copy-dependencies), Debian aapt + android-framework-res.
set -eu
T=$(pwd)/target
FW=/usr/share/android-framework-res/framework-res.apk
APP_EXTRA_PKGS=com.welrilix.blu_user         # extra Java packages of the app that import their own R

mkdir -p "$T/classes" "$T/generated-sources/r" "$T/res" "$T/generated-test-resources/robolectric/com/android/tools"

# unpack each aar (copied by maven-dependency-plugin) to target/aar/<name>/
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"
done

# aar code -> target/classes (on compile, test-compile and surefire classpaths)
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
done

# every aar with resources: -S <res> and its manifest package in --extra-packages
S=""; P="$APP_EXTRA_PKGS"
for d in "$T"/aar/*/; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  S="$S -S ${d}res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

A=""; [ -d src/main/assets ] && A="-A src/main/assets"

rm -rf "$T/generated-sources/r"/*
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S $A -I "$FW" \
  --extra-packages "$P" -J "$T/generated-sources/r" -F "$T/res/resources.ap_"

cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/res/resources.ap_
android_custom_package=com.welrilix.blu
EOF

#!/usr/bin/env bash
# Build helper run by Maven (generate-sources): unpacks the androidx AARs, puts their classes on the class paths,
# makes R.java and the resource apks with Debian's aapt, and writes Robolectric's test_config.properties.
# Usage: android-prep.sh BUILD_DIR FRAMEWORK_RES PACKAGE RES_DIR MANIFEST
set -euo pipefail
BUILD=$1 FRAMEWORK=$2 PKG=$3 RES=$4 MANIFEST=$5
AAR="$BUILD/aar"

unpack() { # $1 = main|test, $2 = class output dir
  local kind=$1 out=$2 stamp="$BUILD/aar/$1.stamp" now
  now=$(ls -l --time-style=+%s "$BUILD/aar-files/$kind" 2>/dev/null || true)
  if [[ -f "$stamp" && "$(cat "$stamp")" == "$now" && -d "$out" ]]; then return; fi
  rm -rf "$AAR/$kind"; mkdir -p "$AAR/$kind" "$out"
  for f in "$BUILD/aar-files/$kind"/*.aar; do
    [[ -e "$f" ]] || continue
    local d="$AAR/$kind/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [[ -f "$jar" ]] || continue
      unzip -qqo "$jar" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$out" || [[ $? -eq 11 ]]  # 11: nothing excluded
    done
    if [[ -d "$d/res" ]]; then  # aapt v1: no <id name=".."/> shorthand, no attrs newer than framework-res
      grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
      grep -rl 'android:lStar' "$d/res" | xargs -r sed -i -E '/name="android:lStar"/d; s/ android:lStar="[^"]*"//g' || true
    fi
  done
  echo "$now" > "$stamp"
}
mkdir -p "$AAR"
unpack main "$BUILD/classes"
unpack test "$BUILD/test-classes"

SRES=(-S "$RES")
PKGS=()
for d in "$AAR"/main/*/; do
  [[ -d "$d/res" ]] && SRES+=(-S "$d/res")
  if [[ -s "$d/R.txt" ]]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ -n "$p" && "$p" != "$PKG" ]] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
mkdir -p "$BUILD/generated-sources/r"
aapt package -f --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" "${SRES[@]}" --extra-packages "$EXTRA" \
  -M "$MANIFEST" --custom-package "$PKG" -m -J "$BUILD/generated-sources/r" -F "$BUILD/resources.ap_"

# Test manifest: the app's, plus ui-test-manifest's <application> children (ComponentActivity for compose tests).
mkdir -p "$BUILD/test-manifest"
TM=$(ls -d "$AAR"/test/ui-test-manifest*/ 2>/dev/null | head -1)
EXTRA_APP=""
[[ -n "$TM" ]] && EXTRA_APP=$(sed -n '/<application/,/<\/application>/p' "$TM/AndroidManifest.xml" | sed '1d;$d')
awk -v extra="$EXTRA_APP" '/<\/application>/ { print extra } { print }' "$MANIFEST" > "$BUILD/test-manifest/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -I "$FRAMEWORK" "${SRES[@]}" --extra-packages "$EXTRA" \
  -M "$BUILD/test-manifest/AndroidManifest.xml" -F "$BUILD/test-resources.ap_"

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$BUILD/test-resources.ap_
android_merged_manifest=$BUILD/test-manifest/AndroidManifest.xml
android_custom_package=$PKG
PROPS

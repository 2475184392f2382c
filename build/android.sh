#!/usr/bin/env bash
# Does the Android plugin's part of the build for Maven: puts each AAR's classes on the class path,
# links the resources with Debian's aapt (v1) into an apk with the library R classes, and tells
# Robolectric where the manifest and that apk are.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
AARS=$B/aars X=$B/aar GEN=$B/generated-sources/r CL=$B/classes
mkdir -p "$CL" "$GEN"
if [ ! -f "$B/aar.stamp" ] || [ -n "$(find "$AARS" -name '*.aar' -newer "$B/aar.stamp")" ]; then
  rm -rf "$X"; mkdir -p "$X"
  for f in "$AARS"/*.aar; do
    d=$X/$(basename "$f" .aar); mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$CL"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$CL"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
  done
  touch "$B/aar.stamp"
fi
RES=() PKGS=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$B/resources.ap_"
rm -f "$GEN/mx/melrilor/campo/R.java"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=mx.melrilor.campo
CONF

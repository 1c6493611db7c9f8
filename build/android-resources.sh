#!/usr/bin/env bash
# Maven step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, compiles
# their resources and the app's with aapt2, links them into target/resources.apk, writes the
# libraries' R classes and points Robolectric at the linked apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=$T/aars/framework.jar
rm -rf "$T/aar" "$T/compiled-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/compiled-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
overlays=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 d="$T/aar/$(basename "$1" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/compiled-res/$(basename "$d").zip"
    overlays+=(-R "$T/compiled-res/$(basename "$d").zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

aapt2 compile --dir src/main/res -o "$T/compiled-res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" -o "$T/resources.apk" --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$extra" \
  "${overlays[@]}" -R "$T/compiled-res/app.zip"
# The app's R and Play Core's R are committed with pinned ids: compile those, not aapt2's copies.
rm -f "$T/generated-sources/r/com/mimebex/guardpatrol/R.java" \
      "$T/generated-sources/r/com/google/android/play/corecommon/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mimebex.guardpatrol
PROPS

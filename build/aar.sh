#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars into target/classes and makes R with Debian's aapt.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/robot.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/robot.ap_
android_custom_package=com.calnerel.robot
P

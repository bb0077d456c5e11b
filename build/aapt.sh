#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links all resources with aapt2 for Robolectric.
set -euo pipefail
t=$PWD/target; x=$t/aar/x
rm -rf "$x" "$t/r"; mkdir -p "$x" "$t/classes" "$t/assets" "$t/test-classes/com/android/tools"
jar() { unzip -qo "$1" -d "$2"; }
pk=(); rs=()
for f in "$t"/aar/main/*.aar; do
  d=$x/$(basename "$f" .aar); unzip -q "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then jar "$j" "$t/classes"; fi; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +  # not in framework-res API 29
    aapt2 compile --dir "$d/res" -o "$d/res.zip"; rs+=(-R "$d/res.zip")
  fi
  if [ -s "$d/R.txt" ]; then pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
for f in "$t"/aar/test/*.aar; do
  if [ ! -e "$t/aar/main/${f##*/}" ]; then unzip -qo "$f" classes.jar -d "$x/t"; jar "$x/t/classes.jar" "$t/test-classes"; fi
done
aapt2 compile --dir src/main/res -o "$t/app.zip"
aapt2 link -o "$t/app.apk" -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${rs[@]}" -R "$t/app.zip" --java "$t/r" --extra-packages "$(IFS=:; echo "${pk[*]}")"
rm -rf "$t/r/mx"  # the app's R is the hand-written R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=mx.syvibex.app\n' \
  "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" "$t/assets" > "$t/test-classes/com/android/tools/test_config.properties"

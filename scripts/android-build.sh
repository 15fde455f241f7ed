#!/usr/bin/env bash
# Puts the AAR dependencies' classes on the class paths and links the Android resources with aapt2:
# R classes into target/generated-sources/r, the resource APK into target/resources.ap_.
# Argument: Capacitor Android's src/main folder.
set -euo pipefail
cap="$1"
t=target
rm -rf "$t/aar/x" "$t/res"
mkdir -p "$t/aar/x" "$t/res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
packages=()
res=()
for aar in "$t"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
    res+=(-R "$t/res/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (androidx.test and the like that Robolectric brings)
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] && continue
  dir="$t/aar/x/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done
aapt2 compile --dir "$cap/res" -o "$t/res/capacitor.zip"
res+=(-R "$t/res/capacitor.zip")
packages+=(com.getcapacitor.android)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java "$t/generated-sources/r" --extra-packages "$extra" --auto-add-overlay -A "$cap/assets" \
  "${res[@]}" -o "$t/resources.ap_"

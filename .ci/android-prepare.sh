#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/Timber AARs onto the class paths and makes R and
# the resource table with Debian's aapt, plus Robolectric's test_config.properties. Argument: framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD; t=$base/target; fw=$1
rm -rf "$t/aar-x"; mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-x"
res=(-S src/main/res); pkgs=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    x=$t/aar-x/$(basename "$aar" .aar); mkdir -p "$x"
    (cd "$x" && jar xf "$aar")
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$j" ] && (cd "$dest" && jar xf "$j"); done
    if [ $scope = main ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
      # aapt of Android 10 does not know <id name=.../>
      find "$x/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$x/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$t/resources.ap_" com.nornelia.tvdeviceturnoff \
  > "$t/test-classes/com/android/tools/test_config.properties"
# stand-in of the native library serial_port, for the tests (java.library.path)
bash stubs/serial_port/build.sh "$t/native"

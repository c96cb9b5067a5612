#!/usr/bin/env bash
# Does the Android build's resource step, which Maven lacks: unpacks each AAR that Maven copied to
# target/aars, puts its classes where the compiler and the tests find them (target/classes), runs
# Debian's aapt over the app's res/ and every AAR's res/ to make R for the app and for each library
# package and the resource apk, and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties

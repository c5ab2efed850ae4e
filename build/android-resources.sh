#!/usr/bin/env bash
# Does what Android's Gradle plugin does before javac: unpacks the AARs that Maven copied to
# target/aars (classes onto the class path, res and assets to aapt), runs Debian's aapt over the
# app's, Capacitor's and the AARs' resources to make the R classes and the resource APK, and tells
# Robolectric where that APK is.
# AARs that only the tests use (androidx.test, which Robolectric needs) go to the test classes.
# Usage: android-resources.sh <capacitor src/main dir>   (run from the project's root by Maven)
set -euo pipefail
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aars-unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/test-classes" "$target/aars-unpacked" "$target/assets" "$target/generated-sources/r" "$target/classes/com/android/tools"
cp -r "$capacitor/assets/." "$target/assets/"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir="$target/aars-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$target/assets/"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$target/aars/$(basename "$aar")" ]; then
        unzip -q -o -p "$aar" classes.jar > "$target/test-aar-classes.jar"
        unzip -q -o "$target/test-aar-classes.jar" -d "$target/test-classes"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" -A "$target/assets" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/app.ap_"

echo "android_resource_apk=$(pwd)/$target/app.ap_" > "$target/classes/com/android/tools/test_config.properties"

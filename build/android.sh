#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes on the class
# path (target/classes; test libraries' in target/test-aar-classes), makes R.java for the app and
# each library package with Debian's aapt, and writes the resource package and the config that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

# unpack FOLDER CLASSES: unpacks each AAR of FOLDER and its classes.jar into CLASSES
unpack() {
    for file in "$1"/*.aar; do
        [ -e "$file" ] || continue
        aar=${file%.aar}
        rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
        [ -f "$aar/classes.jar" ] && (cd "$2" && jar xf "$aar/classes.jar")
    done
    rm -rf "$2/META-INF"
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-aar-classes"

res=(-S src/main/res)
# The tests' own layouts join the resource package that Robolectric reads
[ -d src/test/res ] && res+=(-S src/test/res)
packages=()
for aar in "$target"/aar/*/; do
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev547329.app554478
PROPS

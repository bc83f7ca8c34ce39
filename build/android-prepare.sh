#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars into <target>/classes, merges their
# assets with map2d's, and makes R for the app and the libraries with Debian's aapt.
# Usage: android-prepare.sh <target dir>   (run by the pom at generate-sources)
set -eu
T=$1
cd "$(dirname "$0")/.."
U=$T/aar
rm -rf "$U" "$T/assets" "$T/generated-sources/r"
mkdir -p "$U" "$T/classes" "$T/assets" "$T/generated-sources/r" "$T/tmp" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
    d=$U/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
    if [ -d "$d/res" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>
        grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for j in "$T"/asset-jars/*.jar; do
    unzip -qo "$j" 'assets/*' -d "$U/jar-assets" 2>/dev/null || true
done
if [ -d "$U/jar-assets/assets" ]; then cp -r "$U/jar-assets/assets/." "$T/assets/"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" -A "$T/assets" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -S src/main/res "${res[@]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=org.selroria.tms
PROPS

#!/bin/sh
# Puts each unpacked AAR's classes on the class path (the build's classes directory) and makes
# every R class and the resource table that Robolectric loads with Debian's aapt (v1).
# $1: the build directory, where the dependency plugin has copied the AARs to aar-files.
set -e
T=$(cd "$1" && pwd)
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/generated-sources/r"
for a in "$T"/aar-files/*.aar; do
    d="$T/aars/$(basename "$a" .aar)"
    [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$a")
done
RES=""
PKGS=""
for d in "$T"/aars/*; do
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && jar xf "$d/classes.jar")
    for j in "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        # aapt v1 reads neither <id name=".."/> nor API 31's android:lStar (absent from API 29)
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${PKGS#:}"

#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks every AAR that Maven resolved,
# puts their classes into target/classes and makes R (app and libraries) with Debian's aapt,
# plus target/app.ap_ (resources, manifest, assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
list=$(cat $T/aars.txt)
# start again when the AAR set changes
if [ "$(cat $T/aar/.list 2>/dev/null)" != "$list" ]; then
    rm -rf $T/aar $T/classes
    mkdir -p $T/aar $T/classes
    for a in ${list//:/ }; do
        d=$T/aar/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        # aapt (not aapt2) wants <item type="id"> for ids
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" '*.class' 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
        done
    done
    echo "$list" > $T/aar/.list
fi
res=() pkgs=()
for a in ${list//:/ }; do
    case "$a" in */com/android/support/*|*/android/arch/*) continue ;; esac
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p $T/generated-sources/r src/main/assets
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/app.ap_

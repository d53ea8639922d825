#!/usr/bin/env bash
# Unpacks the Android archives (AAR, apklib) that Maven copied into target/aar-files, puts their
# classes on the class path and compiles the app's resources with theirs into R and the resource
# archive that Robolectric reads. Run by the pom at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/apklib-src/com/viewpagerindicator
res_args=()
asset_args=()
packages=()
for f in $t/aar-files/*; do
    name=$(basename "${f%.*}")
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$f" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
        done
    fi
    if [ -d "$dir/src/com/viewpagerindicator" ]; then
        for c in CirclePageIndicator PageIndicator IconPagerAdapter; do
            cp "$dir/src/com/viewpagerindicator/$c.java" $t/apklib-src/com/viewpagerindicator/
        done
    fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
        asset_args+=(-A "$dir/assets")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$extra" > $t/aapt.log 2>&1 || status=$?
grep -v 'iCCP' $t/aapt.log || true
exit ${status:-0}

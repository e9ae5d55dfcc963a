#!/usr/bin/env bash
# Unpacks the Android libraries (aar, apklib) copied into target/aar and runs aapt, which makes
# R for the app and for every library with resources, and target/resources.ap_ for Robolectric.
set -e
target="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
rm -rf "$target/libs" "$target/generated-sources/r" "$target/generated-sources/apklib"
mkdir -p "$target/libs" "$target/generated-sources/r" "$target/generated-sources/apklib" "$target/classes"
res_args=(); packages=()
for lib in "$target"/aar/*; do
    name="$(basename "$lib")"; dir="$target/libs/$name"
    mkdir -p "$dir"; unzip -qo "$lib" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/src" ]; then cp -r "$dir/src/." "$target/generated-sources/apklib/"; fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"

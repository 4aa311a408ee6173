#!/bin/bash
# Unpacks the AARs (their classes into the class folder), then builds R.java and the resource
# package from src/main/res and the AARs' resources.
# Usage: aapt.sh AARS_DIR FRAMEWORK_RES_APK TARGET_DIR CLASSES_DIR
set -e
aars=$1; framework=$2; target=$3; classes=$4; main=$(cd "$(dirname "$0")" && pwd)
args=(); packages=()
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir "$dir" && (cd "$dir" && jar xf "$aar")
        (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        args+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
    --extra-packages "$extra" -I "$framework" $([ -d "$main/assets" ] && echo -A "$main/assets") \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
# res for aapt), compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and R classes, writes BuildConfig, and builds the native stand-ins.
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
gen="$target/generated-sources/android"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/classes" "$gen" "$target/native"
mkdir -p "$target/aar" "$target/classes" "$gen/com/brilario" "$target/native" "$target/aar-ids/values"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        # aapt v1 wants <item type="id"> and no format on redeclared android: attributes.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
done

# Every @+id that the libraries' layouts declare, so that aapt v1 knows them before it links.
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    find "$target/aar" -path '*/res/layout*' -name '*.xml' -exec perl -ne 'print "$1\n" while /\@\+id\/(\w+)/g' {} + \
        | sort -u | sed 's/.*/<item type="id" name="&"\/>/'
    echo '</resources>'
} > "$target/aar-ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}:com.solderex.palmveinusb")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" -S "$target/aar-ids" \
    -I "$framework" -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$gen/com/brilario/BuildConfig.java" <<'EOF'
package com.brilario;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.brilario";
}
EOF

# Native stand-ins for the vendor's algorithm libraries (see stubs/native).
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for lib in SDPVServiceJNI SDPVServiceAIJNI; do
    gcc -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
        "$base/stubs/native/$lib.c" "$base/stubs/native/palm_common.c" -o "$target/native/lib$lib.so"
done

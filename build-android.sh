#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that copy-dependencies placed in target/aars, puts their classes on the
# class paths (target/classes, or target/test-classes for test-only AARs), and runs aapt once
# over the app's and the libraries' resources to make resources.ap_ and every R.java.
set -euo pipefail
base="${1:-.}"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/aapt" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aapt" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_dirs=()
packages=()
for scope in main test; do
    [ -d "$target/aars/$scope" ] || continue
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$target"/aars/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=("$dir")
        fi
        if [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages+=("$pkg")
        fi
    done
done

# the libraries' jar metadata is of no use on the class paths
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

# androidx.core repeats three attrs of support-compat word for word; aapt refuses the second
# full definition, so it becomes a plain reference to the first.
for values in "$target"/aar/androidx.core.core-*/res/values/values.xml; do
    [ -f "$values" ] || continue
    perl -0pi -e 's#<attr (format="[^"]*" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)"( format="[^"]*")?>.*?</attr>#<attr name="$2"/>#gs' "$values"
done

cp "$base/src/main/AndroidManifest.xml" "$target/aapt/AndroidManifest.xml"

args=(package -f -m --auto-add-overlay
      -M "$target/aapt/AndroidManifest.xml"
      -I "$framework"
      -S "$base/src/main/res")
for dir in "${res_dirs[@]}"; do args+=(-S "$dir/res"); done
args+=(-A "$base/src/main/assets"
       -J "$target/generated-sources/r"
       -F "$target/aapt/resources.ap_")
if [ ${#packages[@]} -gt 0 ]; then
    args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt "${args[@]}"
echo "build-android.sh: ${#res_dirs[@]} resource sets, ${#packages[@]} library R packages"

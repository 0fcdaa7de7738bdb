#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and packages the app's, Capacitor's and the
# libraries' resources and assets with Debian's aapt into target/resources.apk, writing an R class
# for each library package. Called by Maven (pom.xml) as: build-res.sh <target dir> <capacitor dir>
set -euo pipefail
target=$1 capacitor=$2
# Packages whose R class the sources already hold.
own="com.valnolia.calendar androidx.viewpager com.dalsavio.capacitor.referrer com.getcapacitor.community.speechrecognition.speechrecognition"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/test-classes" "$target/assets" "$target/generated-sources/r"
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        # aapt v1 takes ids only in their long form.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
        # androidx.test's monitor (Robolectric's) and work-testing go to the test classes only.
        classes="$target/classes"
        case "$(basename "$aar")" in monitor-*|work-testing-*) classes="$target/test-classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$package" ] && [[ " $own " != *" $package "* ]]; then
        packages="$packages:$package"
    fi
done

cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -I "$target/android-all-14.jar" -J "$target/generated-sources/r" -F "$target/resources.apk"
rm -f "$target/generated-sources/r/com/valnolia/calendar/R.java"

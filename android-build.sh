#!/usr/bin/env bash
# The Android steps Maven lacks, run by pom.xml: "main" unpacks the app's AARs (copied by
# maven-dependency-plugin) into target/classes and links src/main/res with theirs through Debian's
# aapt into target/resources.ap_ plus the libraries' R classes; "test" unpacks the AARs only the
# tests use into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/target"

unpack() { # $1: an AAR, $2: the classes folder its jars go into
    local dir="${1%.aar}"
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

if [ "$1" = test ]; then
    for aar in aar-test/*.aar; do
        if [ ! -f "aar/${aar#aar-test/}" ]; then unpack "$aar" test-classes; fi
    done
    exit 0
fi

res=() packages=()
for aar in aar/*.aar; do
    unpack "$aar" classes
    dir="${aar%.aar}"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name=".."/> form of newer libraries.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm generated-sources/r/com/ixmevik/bosomset/R.java

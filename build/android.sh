#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# jetifies SmartRefreshLayout, unpacks the AARs' classes into target/classes, packs the resources with
# Debian's aapt into target/resources.apk with the ids of the committed R.java files, and generates the
# R classes of the library packages into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/assets $T/generated-sources/r

# 1. SmartRefreshLayout is compiled against android.support: rewrite it to androidx once.
for aar in $T/aars/main/refresh-*.aar; do
    if [ ! -e "$aar.jetified" ]; then
        java -cp "$T/jetifier/*" build/Jetify.java "$aar" "$aar.tmp"
        mv "$aar.tmp" "$aar" && touch "$aar.jetified"
    fi
done

# 2. Unpack each AAR; its classes go where javac and surefire see them.
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar); dir=$T/aar/$name
    if [ ! -e "$dir/.done" ] || [ "$1" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
        touch "$dir/.done"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then
            unzip -q -o "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || [ $? -eq 11 ]
        fi
    done
    return 0
}
RES_ARGS=()
PACKAGES=io.github.tellerel
for aar in $T/aars/main/*.aar; do
    unpack "$aar" $T/classes
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PACKAGES="$PACKAGES:$pkg"
done
for aar in $T/aars/test/*.aar; do unpack "$aar" $T/test-classes; done
ASSETS=src/main/assets; [ -d $ASSETS ] || ASSETS=$T/assets

aapt_package() { # public.xml dir or "", output apk, R dir
    local extra=() gen=$3
    [ -n "$1" ] && extra=(-S "$1")
    rm -rf "$gen"; mkdir -p "$gen"
    aapt package -f --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
        -A $ASSETS "${extra[@]}" -S src/main/res "${RES_ARGS[@]}" --extra-packages "$PACKAGES" \
        --non-constant-id -m -J "$gen" -F "$2"
}

# 3. First pass: which resources exist; then pin each committed R.java id that names one of them.
aapt_package "" $T/resources-pass1.apk $T/r-pass1
aapt dump resources $T/resources-pass1.apk > $T/resources-pass1.txt
mkdir -p $T/public-res/values
python3 build/public_ids.py write $T/resources-pass1.txt $T/public-res/values/public.xml

# 4. Second pass with the pinned ids; the committed R.java files stay, the others are generated.
aapt_package $T/public-res $T/resources.apk $T/r-gen
aapt dump resources $T/resources.apk > $T/resources.txt
python3 build/public_ids.py check $T/resources.txt
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
(cd $T/r-gen && find . -name R.java) | while read -r r; do
    if [ ! -e "src/main/java/$r" ]; then
        mkdir -p "$T/generated-sources/r/$(dirname "$r")"; cp "$T/r-gen/$r" "$T/generated-sources/r/$r"
    fi
done

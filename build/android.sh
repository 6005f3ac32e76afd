#!/bin/sh
# Does the Android build tools' part of the build, called by Maven in generate-sources with the
# JDK's home as its argument: puts the androidx AARs' classes (copied to target/aars) into
# target/classes, links the manifest, resources and assets into the resources APK that Robolectric
# reads, compiles androidx's R classes, checks that aapt's ids agree with R.java, and builds the
# engine stand-in (stubs/doom_engine.c) into target/native/libdoom.so.
set -eu
JDK_HOME=$1
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/gen" "$T/doom-stub.log"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/native" "$T/test-classes/com/android/tools"

res_args=""
packages=""
for aar in "$T"/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$T/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither aapt2's <id name="..."/> form nor android:lStar, which Debian's
        # framework lacks: rewrite the unpacked copies.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res_args="$res_args -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res_args -A src/main/assets \
    -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/gen" --extra-packages "$packages"

# R.java stays the app's R: every resource that aapt gives an id must have R.java's id.
ids() {
    awk '/class [a-z]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
         /int [A-Za-z_0-9]+ *= *0x/ { gsub(/[;=]/, " "); for (i = 1; i <= NF; i++) if ($i == "int") print type "." $(i + 1), $(i + 2) }' "$1" | sort
}
ids src/main/java/com/id/doom/R.java > "$T/R.ids"
ids "$T/gen/com/id/doom/R.java" > "$T/aapt.ids"
mismatch=$(join "$T/R.ids" "$T/aapt.ids" | awk '$2 != $3')
if [ -n "$mismatch" ]; then
    echo "aapt's resource ids differ from R.java's:" >&2
    echo "$mismatch" >&2
    exit 1
fi
rm "$T/gen/com/id/doom/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOF

gcc -shared -fPIC -O2 -Wall -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    -o "$T/native/libdoom.so" stubs/doom_engine.c -lpthread -lm

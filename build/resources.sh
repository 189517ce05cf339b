#!/bin/sh
# Unpacks the support library AARs onto the class paths and compiles their res/ with the app's
# into R classes and the resource apk that Robolectric reads.
set -e
base="$1"
out="$2"
aars="$out/aar"
res="-S $base/src/main/res"
packages=""
for scope in compile test; do
    [ -d "$aars/$scope" ] || continue
    if [ "$scope" = compile ]; then classes="$out/classes"; else classes="$out/test-classes"; fi
    mkdir -p "$classes"
    for aar in "$aars/$scope"/*.aar; do
        dir="${aar%.aar}"
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res="$res -S $dir/res"
            if [ -s "$dir/R.txt" ]; then
                package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
                packages="${packages:+$packages:}$package"
            fi
        fi
    done
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

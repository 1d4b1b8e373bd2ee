#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path, and links the resources
# with Debian's aapt into target/resources.apk and the R classes, as the Android build would.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/aar-unpacked $out/generated-sources/r $out/classes/com/android/tools
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # aapt reads an id only in its long form
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $capacitor/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    --extra-packages "$packages" -F $out/resources.apk
# src/main/java holds the app's own R
rm $out/generated-sources/r/co/ke/antlia/wevs/R.java
echo "android_resource_apk=$PWD/$out/resources.apk" > $out/classes/com/android/tools/test_config.properties

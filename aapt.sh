#!/bin/bash
# Build step run by Maven: unpacks the AARs (classes into target/classes), copies the report's
# web assets, makes R and target/app.ap_ with aapt, and tells Robolectric where they are.
set -e
cd target
mkdir -p gen assets classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
find webjars -type f -exec cp {} assets \;
manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J gen -M "$manifest" -S ../src/main/res "${res[@]}" -A assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.ap_
cat > classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$manifest
android_merged_assets=$PWD/assets
android_custom_package=com.torbevel.odishaminesreport
END

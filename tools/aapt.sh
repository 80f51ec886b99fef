#!/bin/sh
# Run by Maven (generate-sources) in target/: unpacks every AAR's classes into classes/, makes R
# for the app and the libraries with Debian's aapt, and the resource apk that Robolectric reads.
# $1: project folder, $2: framework-res.apk
set -e
rm -rf aar gen
mkdir -p aar gen classes test-classes/com/android/tools
RES=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="..."/> in values files.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
    RES="$RES -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -I "$2" \
  -S "$1/src/main/res" $RES -A "$1/src/main/assets" -J gen -F resources.ap_ \
  --extra-packages app.quavetro.ui:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.preference:androidx.recyclerview:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

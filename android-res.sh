#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aar/<groupId>.<artifactId>.aar. Unpacks AAR classes into target/classes, makes R classes for the
# app and every library with Debian's aapt, and writes target/resources.ap_ plus Robolectric's test config.
set -eu
cd "$(dirname "$0")"
T=target A=target/aar R=target/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $R
mkdir -p $T/classes $T/test-classes/com/android/tools $R
S="-S src/main/res" P=
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P=$P:$p
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  # aapt (v1) does not know aapt2's <id name=".."/> shorthand
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
done
# Debian's framework-res.apk is API 29; android:lStar (API 31) is only declared in a styleable of androidx.core
sed -i '/<attr name="android:lStar"\/>/d' $A/androidx.core.core/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $S \
  --extra-packages "${P#:}" -J $R -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

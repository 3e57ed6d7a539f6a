#!/bin/bash
# Unpacks the AAR libraries onto the class paths, makes the R classes and the resource apk with
# Debian's aapt, and writes the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/res-fixed $T/generated-sources/r
mkdir -p $T/aars $T/res-fixed $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
explode() { local n; n=$(basename "$1" .aar)
  mkdir -p $T/aars/$n && unzip -q -o "$1" -d $T/aars/$n
  for j in $T/aars/$n/classes.jar $T/aars/$n/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2"; done; return 0; }
for f in $T/aar/main/*.aar; do explode "$f" $T/classes; done
for f in $T/aar/test/*.aar; do [ -f "$f" ] && explode "$f" $T/test-classes; done
S=(); P=()
for f in $T/aar/main/*.aar; do
  n=$(basename "$f" .aar); d=$T/aars/$n
  HASRES=$(find $d/res -type f 2>/dev/null | head -1 || true)
  if [ -s $d/R.txt ] || { [ ! -f $d/R.txt ] && [ -n "$HASRES" ]; }; then
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
  [ -n "$HASRES" ] || continue
  cp -r $d/res $T/res-fixed/$n
  find $T/res-fixed/$n -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find $T/res-fixed/$n -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  S+=(-S $T/res-fixed/$n)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.calbelio
EOT

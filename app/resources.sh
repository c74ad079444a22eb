#!/usr/bin/env bash
# Makes the resource package and the libraries' R classes with Debian's aapt, and tells
# Robolectric where they are (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
src=$(cd ../src/main && pwd)
target=${1:-$(pwd)/target}
out=$target/aapt
rm -rf "$out" && mkdir -p "$out/gen" "$out/res"
args=() pkgs=() i=0
for d in ../libs/*/target/aar/*/; do
  n=$((i++))-$(basename "$d")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # aapt1 knows neither <id name="x"/> nor android:lStar (API 31).
  cp -r "$d/res" "$out/res/$n"
  find "$out/res/$n" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  args+=(-S "$out/res/$n")
done
# API 29's framework-res lacks android:dataExtractionRules (API 31); Robolectric reads the whole manifest.
sed '/android:dataExtractionRules/d' "$src/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m -J "$out/gen" -M "$out/AndroidManifest.xml" -S "$src/res" "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
# The app's own R is the committed one.
rm -f "$out/gen/ru/zalravik/app/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.zenranex.app
PROPS

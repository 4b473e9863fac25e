#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts the androidx AARs' classes on the class paths,
# makes the library R classes and the resource apk with Debian's aapt, and tells Robolectric where
# that apk is. Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; target=$2; framework=$3
x=$target/aar-x
mkdir -p "$x" "$target/classes" "$target/test-classes"

# 1. Unpack each AAR once; its classes.jar and libs/*.jar go into the class output folder.
for kind in main test; do
  out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$x/$kind/$name
    [ -e "$out/.unpacked-$name" ] && continue
    [ "$kind" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    touch "$out/.unpacked-$name"
  done
done

# 2. Library resources, patched for aapt 1: ids written as aapt2 writes them, and API 31's lStar dropped.
resargs=(); packages=()
for dir in "$x"/main/* "$x"/test/*; do
  [ -d "$dir" ] || continue
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    resargs+=(-S "$dir/res")
  fi
done

# 3. The manifest that aapt packs: attributes newer than API 29 stripped; the test-only activity added.
manifest=$target/aapt/AndroidManifest.xml
mkdir -p "$target/aapt"
sed -E -e 's/android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  -e 's|</application>|<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>|' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

# 4. aapt: the library R classes and the resource apk; the committed R.java stays the app's R.
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M "$manifest" -S "$base/src/main/res" \
  "${resargs[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/alletix/ubgitea/R.java"
corer=$gen/androidx/core/R.java
if [ -f "$corer" ] && ! grep -q 'ColorStateListItem_android_lStar' "$corer"; then
  sed -i 's|\(public static final int ColorStateListItem_lStar=\([^;]*\);\)|\1 public static final int ColorStateListItem_android_lStar=\2;|' "$corer"
fi

# 5. Where Robolectric finds the resources.
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.alletix.ubgitea
CFG

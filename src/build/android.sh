#!/usr/bin/env bash
# Maven runs this in generate-sources (see pom.xml). It unpacks the AARs that Maven copied, since
# Maven puts no AAR on a class path; makes R and the resource apk with Debian's aapt; writes
# BuildConfig (a debug build); and writes the test config through which Robolectric finds the
# manifest, the resource apk and the assets.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
unpacked=$target/aar-unpacked

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$target/classes" "$target/aar-test-classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ]; then
    # aapt 1 reads <item type="id" .../>, not the <id .../> of newer libraries.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
for aar in "$target"/aar-test/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$unpacked/test-classes.jar"
  unzip -q -o "$unpacked/test-classes.jar" -d "$target/aar-test-classes"
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" \
  -F "$target/resources.ap_"

cat > "$gen/com/evmetec/sprunki3/gh/BuildConfig.java" <<JAVA
package com.evmetec.sprunki3.gh;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
JAVA

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.evmetec.sprunki3.gh
PROPS

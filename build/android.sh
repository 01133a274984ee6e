#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars
# (classes for javac and Robolectric, resources for aapt), generates R with Debian's aapt and
# tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-res target/generated-sources/r
mkdir -p target/aar-res target/generated-sources/r target/classes target/test-classes/com/android/tools
packages=()
res_args=()

unpack() { # unpack AAR CLASSES_DIR
  local aar=$1 out=$2 name tmp jar
  name=$(basename "$aar" .aar)
  tmp=target/aar-res/$name
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    # aapt 1 reads no <id name="x"/> shorthand.
    find "$tmp/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$tmp/res")
  fi
  if [ -s "$tmp/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)")
  fi
  return 0
}

for aar in target/aars/main/*.aar; do unpack "$aar" target/classes; done
for aar in target/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" target/test-classes; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=tv.norrevan.app
PROPS

#!/usr/bin/env bash
# Makes R.java for the app and its libraries, and the resource table that Robolectric reads,
# with Debian's aapt over src/main/res and the res/ of each AAR, which it unpacks first.
# Usage: aapt.sh <AAR dir> <R.java output dir> <build dir>
set -euo pipefail
aars=$1 gen=$2 out=$3
res=(-S src/main/res) pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  [ "$d/AndroidManifest.xml" -nt "$a" ] || { rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a"); touch "$d/AndroidManifest.xml"; }
done
for d in "$aars"/*/; do
  # the androidx AARs are there for PermissionsDispatcher's classes only
  [ -d "$d/res" ] && [[ $d != */androidx-* ]] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$gen" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.bratetix.onetwo
PROPS
# The AARs' classes, for the compiler (colon-separated) and the tests (comma-separated).
jars=$(ls "$aars"/*/classes.jar "$aars"/*/libs/*.jar 2>/dev/null)
{ echo "aar.classpath=$(echo $jars | tr ' ' ':')"; echo "aar.testpath=$(echo $jars | tr ' ' ',')"; } > "$out/aar.properties"

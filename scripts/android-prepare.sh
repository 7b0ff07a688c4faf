#!/usr/bin/env bash
# Build step (generate-sources): Maven puts no AAR on a class path, so this unpacks each AAR
# copied to target/aars (classes into target/classes, resources aside), links the app's and the
# libraries' resources with Debian's aapt, and tells Robolectric where the result lies.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
frame=/usr/share/android-framework-res/framework-res.apk
[ -f "$frame" ] && command -v aapt >/dev/null || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not read <id name="x"/>; it reads the older item form.
    grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen="$target/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# Debian's aapt knows API 29, which has no specialUse service type; the manifest keeps it for
# the device, aapt links a copy without it.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$frame" -F "$target/resources.ap_" -J "$gen" ${extra:+--extra-packages "$extra"}
# The app's own R stays the hand-written one in src/main/java; public.xml keeps the ids equal.
rm -f "$gen/co/torritro/kosher/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=co.torritro.kosher
PROPS

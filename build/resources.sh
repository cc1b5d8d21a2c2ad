#!/usr/bin/env bash
# Called by the pom. Maven puts no AAR on a class path, so this unpacks each AAR copied under
# target/aar/, puts its classes beside the app's, and runs aapt once over the app's res (first, so
# it wins) and every AAR's res. "test" as the second argument unpacks the test-scope AARs instead.
set -euo pipefail
target=$1
base=$(dirname "$target")

unpack() { # $1: folder of copied AARs, $2: where their classes go
  local aar name
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    rm -rf "$target/aar-x/$name" && mkdir -p "$target/aar-x/$name"
    unzip -q -o "$aar" -d "$target/aar-x/$name"
    for jar in "$target/aar-x/$name"/classes.jar "$target/aar-x/$name"/libs/*.jar; do
      # exit 11: the jar holds nothing but META-INF
      [ -e "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    done
    echo "$name" >> "$target/aar-x/list"
  done
}

if [ "${2:-}" = test ]; then
  unpack "$target/aar/test" "$target/test-classes"
  exit 0
fi

framework=$2
rm -f "$target/aar-x/list"
unpack "$target/aar/main" "$target/classes"
args=(-S "$base/src/main/res")
packages=()
while read -r name; do
  dir="$target/aar-x/$name"
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < "$target/aar-x/list"
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=edu.dordevik.justinanime
PROPS

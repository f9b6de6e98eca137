#!/usr/bin/env bash
# Called by the build in generate-sources: puts the AARs' classes on the class paths, runs aapt
# (R for the app and for each AAR package) and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1; gen=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aar"
res=(); pkgs=()
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar); local dir="$target/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  done
  local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  case "$name" in androidx.*) ;; *) if [ -d "$dir/res" ]; then res+=("$name"); fi ;; esac
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
# design first, then appcompat, then the rest
order=(); for n in com.android.support.design com.android.support.appcompat-v7; do
  for r in "${res[@]}"; do [ "$r" = "$n" ] && order+=("$n"); done; done
for r in "${res[@]}"; do case "$r" in com.android.support.design|com.android.support.appcompat-v7) ;; *) order+=("$r");; esac; done
args=(); for r in "${order[@]}"; do args+=(-S "$target/aar/$r/res"); done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.aldevel.app.freecloset | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.aldevel.app.freecloset
PROPS

#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class path and makes R with aapt.
# The AARs were copied to target/aars by maven-dependency-plugin in the initialize phase.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
manifest="$base/src/main/AndroidManifest.xml"
unpacked="$target/aars-unpacked"
rdir="$target/generated-sources/r"
out="$target"
config="$target/test-classes/com/android/tools"
flavour_res=()
# `android-resources.sh preflight` (after the build): the preflight flavour's resources in
# target/preflight. src/preflight/res overlays src/main/res (bool isPreflight), and its manifest is
# the app's with the launcher at preflightview.PreflightDrawerActivity. R stays the build's (the
# same names give the same ids).
if [ "${1:-}" = preflight ]; then
  out="$target/preflight"; rdir="$out/r"; config="$out"
  flavour_res=(-S "$base/src/preflight/res")
  mkdir -p "$out"
  python3 - "$manifest" "$out/AndroidManifest.xml" <<'PY'
import re, sys
m = open(sys.argv[1]).read()
launcher = re.search(r'\s*<intent-filter>\s*<action android:name="android.intent.action.MAIN" />\s*'
                     r'<category android:name="android.intent.category.LAUNCHER" />\s*</intent-filter>', m).group(0)
m = m.replace(launcher, '', 1)
drawer = re.search(r'<activity\s+android:name=".preflightview.PreflightDrawerActivity"[^>]*?(/>)', m)
tag = drawer.group(0)[:-2].replace('android:exported="false"', 'android:exported="true"')
m = m.replace(drawer.group(0), tag + '>' + launcher + '\n        </activity>', 1)
open(sys.argv[2], 'w').write(m)
PY
  manifest="$out/AndroidManifest.xml"
fi
# `android-resources.sh push`: the app's resources with push turned on (PushEnabled true in
# res/raw/application_settings.xml, as a publisher builds it) in target/push.
if [ "${1:-}" = push ]; then
  out="$target/push"; rdir="$out/r"; config="$out"
  mkdir -p "$out/res/raw"
  sed 's#<PushEnabled>false</PushEnabled>#<PushEnabled>true</PushEnabled>#' \
    "$base/src/main/res/raw/application_settings.xml" > "$out/res/raw/application_settings.xml"
  flavour_res=(-S "$out/res")
fi
mkdir -p "$unpacked" "$target/aar-classes" "$target/classes" "$rdir"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: the jar holds nothing outside META-INF
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$target/aar-classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  # androidx resources clash with the support library's attrs; their R classes still come from --extra-packages
  case "$name" in
    androidx.*) ;;
    *) if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi ;;
  esac
done

# target/aar-classes alone is what tools/compile-set.py compiles against
cp -r "$target/aar-classes/." "$target/classes/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${flavour_res[@]}" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$rdir" -F "$out/resources.ap_"

mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.elvifen.library
android_merged_assets=$base/src/main/assets
PROPS

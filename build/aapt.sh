#!/usr/bin/env bash
# Makes R.java (app package, com.letv.shared and each AAR's package) and the resource APK
# that Robolectric loads; unpacks the AARs' classes onto the class path.
set -euo pipefail
base="$1"; tgt="$base/target"; fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$tgt/classes" "$tgt/generated-sources/r" "$tgt/aars"
res_args=(-S "$base/src/main/res"); pkgs=(com.letv.shared)
for aar in "$tgt"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$tgt/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$tgt/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$tgt/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$tgt/resources.ap_"

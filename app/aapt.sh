#!/usr/bin/env bash
# Makes the R classes of the AndroidX packages and the resource APK Robolectric loads, with Debian's aapt.
# The app's own R stays the committed src/main/java/.../R.java (res/values/public.xml keeps its ids).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); src="$app/../src/main"; aars="$app/../deps/target/aar"; out="$app/target"
args=(-S "$src/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res") && pkgs+=("$(cat "$d/package")")
done
[ -d "$src/assets" ] && args+=(-A "$src/assets")
# A fresh copy of the sources each build, so a file put back on the exclude list leaves no stale copy.
rm -rf "$out/src" "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
# API 29's framework-res lacks two attributes of the manifest (dataExtractionRules, foregroundServiceType).
sed -E '/android:(dataExtractionRules|foregroundServiceType)=/d' "$src/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$out/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
rm "$out/generated-sources/r/cn/mimetra/clashclient/R.java"

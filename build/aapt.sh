#!/usr/bin/env bash
# R.java for the app package and every AAR's package (--extra-packages), plus the
# binary resource APK (with the assets) and test_config.properties that Robolectric reads.
# usage: aapt.sh <module dir> <unpacked aar dir> <target dir>
set -euo pipefail
mod=$1 aars=$2 target=$3
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need Debian packages: aapt android-framework-res" >&2; exit 1; }
gen=$target/generated-sources/r; out=$target/robolectric; patched=$target/aar-res
rm -rf "$gen" "$out" "$patched"; mkdir -p "$gen" "$out" "$patched"
sargs=(-S "$mod/src/main/res"); pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")   # only AARs with resources need an R
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) predates some syntax aapt2 writes into AARs: rewrite a copy
    cp -r "$d/res" "$patched/$n"
    find "$patched/$n" -path '*/values*/*.xml' -exec sed -i -E \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    sargs+=(-S "$patched/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'io.talbevo.sdk' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$mod/src/main/AndroidManifest.xml" "${sargs[@]}" -A "$mod/src/main/assets" -I "$fw" \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$extra"
cfg=$target/test-classes/com/android/tools; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<P
android_resource_apk=$out/resources.ap_
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_merged_assets=$mod/src/main/assets
android_custom_package=io.talbevo.sdk
P
echo "R generated for io.talbevo.sdk + $(echo "$extra" | tr ':' '\n' | wc -l) AAR packages"

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go to the class path folders (androidx.test's
# to the tests'), their res/ with the app's to Debian's aapt, which writes R.java and the resource
# package that Robolectric reads.
set -euo pipefail
aars=$1 classes=$2 testClasses=$3 gen=$4 out=$5
root=$(cd "$(dirname "$0")/.." && pwd)
args=() pkgs=()
mkdir -p "$classes" "$testClasses" "$gen"
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  case $(basename "$d") in monitor|espresso-idling-resource) dest=$testClasses ;; *) dest=$classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt rejects <id name="x"/>; the same entry written as an item it takes.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  args+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out"

#!/usr/bin/env bash
# Android build step for a Maven module (called by the parent pom at generate-sources).
#   1. unpacks every AAR that maven-dependency-plugin copied to target/aar: its classes.jar and libs/*.jar
#      go into target/classes (Maven puts no AAR on a class path);
#   2. in a module with src/main/AndroidManifest.xml, links the module's res (and the AARs' res) with Debian's
#      aapt v1, writing R classes to target/generated-sources/aapt and target/resources.ap_, and writes
#      Robolectric's test_config.properties (binary resources mode).
# Usage: android.sh <module dir> <framework-res.apk> [extra res dirs, colon-separated]
set -euo pipefail
mod=$1 fwres=$2 extra=${3:-}
t=$mod/target
mkdir -p "$t/classes" "$t/aar-x"
shopt -s nullglob
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar-x/$name
  if [[ ! -f $x/.done || $aar -nt $x/.done ]]; then
    rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'; done
    touch "$x/.done"
  fi
done
manifest=$mod/src/main/AndroidManifest.xml
[[ -f $manifest ]] || exit 0
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# aapt v1 rejects aapt2's <id name="x"/> shorthand: link copies of the AARs' res with it rewritten.
resargs=() pkgs=()
for x in "$t"/aar-x/*/; do
  [[ -d $x/res ]] || continue
  r=$x/res-aapt
  if [[ ! -d $r ]]; then
    cp -r "$x/res" "$r"
    { grep -rlZ '<id name=' "$r" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  fi
  resargs+=(-S "$r")
  if [[ -s $x/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
IFS=: read -ra extras <<<"$extra"
for e in "${extras[@]}"; do [[ -n $e ]] && resargs=(-S "$e" "${resargs[@]}"); done

# androidx.core uses android:lStar (API 31), absent from Debian's framework-res (API 29): a tiny resource
# package named "android" declares it with android-all 15's id.
shim=$t/lstar-shim
if [[ ! -f $shim/lstar.apk ]]; then
  mkdir -p "$shim/res/values"
  cat >"$shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat >"$shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -I "$fwres" -F "$shim/lstar.apk"
fi

gen=$t/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
own=(); [[ -d $mod/src/main/res ]] && own=(-S "$mod/src/main/res")
assets=(); [[ -d $mod/src/main/assets ]] && assets=(-A "$mod/src/main/assets")
idmode=(); [[ $(basename "$mod") != example ]] && idmode=(--non-constant-id)
extrapk=$(IFS=:; echo "${pkgs[*]}")
for e in "${extras[@]}"; do
  [[ -n $e && -d $e/../assets ]] && assets+=(-A "$e/../assets")
  [[ -n $e && -f $e/../AndroidManifest.xml ]] && extrapk+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$e/../AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay "${idmode[@]}" -M "$manifest" -I "$fwres" -I "$shim/lstar.apk" \
  "${own[@]}" "${resargs[@]}" "${assets[@]}" --extra-packages "$extrapk" -J "$gen" -F "$t/resources.ap_"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$t/test-classes/com/android/tools"
cat >"$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS

#!/usr/bin/env bash
# Called by the pom (generate-sources). Maven cannot unpack AARs nor put them on a class path, so:
#  1. unzip target/aar-files/{main,test}/*.aar; their classes go to target/classes resp. target/test-classes
#  2. aapt (Debian, v10) compiles app + AAR resources against framework-res.apk into target/resources.ap_
#     and writes R.java for every AAR package into target/generated-sources/aapt.
#  3. copies src/main/java minus the files named in tools/excluded-sources.txt into target/build-src,
#     the folder the pom compiles.
set -euo pipefail
B=$1; T=$2; X=${3:-$B/tools/excluded-sources.txt}; A=$T/aar
S=$T/build-src; rm -rf "$S"; mkdir -p "$S"
(cd "$B/src/main/java" && tar cf - --exclude-from=<(sed -e 's/#.*//' -e '/^\s*$/d' "$X") .) | tar xf - -C "$S"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "android-res.sh: installing aapt android-framework-res unzip"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
  else
    echo "android-res.sh: run: sudo apt-get install aapt android-framework-res unzip" >&2; exit 1
  fi
fi
rm -rf "$A"; mkdir -p "$A/main" "$A/test" "$T/classes" "$T/test-classes"
for f in "$T"/aar-files/main/*.aar; do
  d=$A/main/$(basename "$f" .aar)
  unzip -qo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
done
for f in "$T"/aar-files/test/*.aar; do
  if [ -f "$T/aar-files/main/$(basename "$f")" ]; then continue; fi
  d=$A/test/$(basename "$f" .aar)
  unzip -qo "$f" classes.jar 'libs/*.jar' -d "$d" 2>/dev/null || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/test-classes"; fi; done
done
res=(); pkgs=()
for d in "$A"/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# aapt v10 knows no <id name=".."/> (aapt2 shorthand): rewrite it. android:lStar (API 31) is not in
# framework-res.apk (API 29): declare a local attr "android_lStar" instead, so R keeps the field
# ColorStateListItem_android_lStar that androidx.core reads on API 31+.
find "$A"/main/*/res -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|' {} +
G=$T/generated-sources/aapt; rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -I "$FW" -A "$B/src/main/assets" -0 ttf \
  -J "$G" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
# the app keeps its hand-written R.java (ids pinned by res/values/public.xml)
rm -f "$G/com/torrotix/android/R.java"

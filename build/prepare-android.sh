#!/bin/bash
# Android steps Maven cannot do, run by pom.xml in generate-sources (from the project dir):
# unpacks the AARs (classes into target/classes, test AARs into target/test-classes, res kept),
# runs Debian's aapt for the R sources and the resources .ap_ and compiles R into target/classes
# (here, not with the sources: ~100 R classes, 130 MB of Java, would slow every compile), writes Robolectric's test_config.
# Skips the unpacking and aapt when nothing they read changed.
# Usage: prepare-android.sh MANIFEST RES_DIR APP_PACKAGE R_PACKAGES(colon-separated)
set -euo pipefail
MANIFEST=$(realpath -m "$1") RES=$(realpath -m "$2") APP=$3 OWN=$4
T=$PWD/target X=$PWD/target/aar-x GEN=$PWD/target/generated-sources/r AP=$PWD/target/resources.ap_
mkdir -p "$T/classes" "$T/test-classes"
main=$(tr ':' '\n' < "$T/aar-main.txt" | sort)      # written by dependency:build-classpath
test=$(tr ':' '\n' < "$T/aar-test.txt" | sort | comm -23 - <(echo "$main"))
key=$(echo "$main $test" | md5sum)

unpack() { # AAR, classes dir
  local d=$X/$(basename "$1" .aar)
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2" || [ $? = 11 ]; fi
  done
  # aapt 1 rejects <id name="x"/> in values files
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g' {} +
  return 0
}
if [ "$(cat "$X/.key" 2>/dev/null)" != "$key" ] || [ ! -f "$T/classes/.aars" ] || [ ! -f "$T/test-classes/.aars" ]; then
  echo "prepare-android: unpacking AARs"
  rm -rf "$X" && mkdir -p "$X"
  for a in $main; do unpack "$a" "$T/classes"; done
  for a in $test; do unpack "$a" "$T/test-classes"; done
  echo "$key" > "$X/.key"; touch "$T/classes/.aars" "$T/test-classes/.aars"
fi

rkey="$key $MANIFEST $RES $APP $OWN"
if [ "$(cat "$T/r.key" 2>/dev/null)" != "$rkey" ] || [ ! -f "$AP" ] || [ ! -f "$T/classes/${APP//.//}/R.class" ] || \
   [ -n "$(find "$MANIFEST" "$RES" "$0" -newer "$T/r.key" -print -quit 2>/dev/null)" ]; then
  echo "prepare-android: aapt"
  pkgs=$OWN; res=(-S "$RES")
  for a in $main; do
    d=$X/$(basename "$a" .aar)
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$p" ] && pkgs=$pkgs:$p
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  done
  pkgs=$(echo "$pkgs" | tr ':' '\n' | grep -vxF "$APP" | sort -u | paste -sd:)
  rm -rf "$GEN" "$T/r.key" && mkdir -p "$GEN" && touch "$T/r.new"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$GEN" -F "$AP" --extra-packages "$pkgs"
  javac --release 17 -nowarn -d "$T/classes" $(find "$GEN" -name R.java)
  echo "$rkey" > "$T/r.key" && touch -r "$T/r.new" "$T/r.key" && rm "$T/r.new"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$AP
android_merged_manifest=$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP
P

#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes into target/classes), makes the data assets from
# src/main/sql, and links the resources with aapt into R sources and target/app.ap_ for Robolectric.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar $T/classes $T/test-libs $T/test-classes/com/android/tools $T/assets $T/generated-sources/r
unpack() { # aar, class folder
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    # aapt v1 rejects <id name=.../> in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} + 2>/dev/null || true
  fi
  return 0
}
for a in $T/aars/*.aar; do unpack "$a" $T/classes; done
for a in $T/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-libs; done

res=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

for s in src/main/sql/*.sql; do
  [ -f "$s" ] || continue
  db=$T/assets/$(basename "$s" .sql).db
  if [ ! -f "$db" ] || [ "$s" -nt "$db" ]; then rm -f "$db"; sqlite3 "$db" < "$s"; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=ru.telrira.drugs.lite
PROPS

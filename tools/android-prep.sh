#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every AAR to $T/aars/<groupId>.<artifactId>-<version>.aar; unzips each to $T/aar/<name>/.
#  - puts each AAR's classes.jar (+ libs/*.jar) into target/classes (compile + test class path),
#    those of test-only AARs ($T/test-aars/) into target/test-classes
#  - links every part's src/main/res + every AAR's res/ with Debian's aapt against Debian's framework-res.apk
#    -> R.java for our package, EXTRA_R_PACKAGES and every AAR package; target/resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric into target/test-classes
set -euo pipefail
T=${1:?usage: android-prep.sh TARGET_DIR}
B=$(cd "$(dirname "$0")/.." && pwd)   # project base dir
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# every part's res folder (the first -S wins: the current UI's 002_de comes first)
MANIFEST=$B/002_de/src/main/AndroidManifest.xml
res=()
for d in 002_de 001_de 003_sdk 004_barcode 005_dataextraction; do
  [ -d "$B/$d/src/main/res" ] && res+=(-S "$B/$d/src/main/res")
done
libr=()
rm -rf "$T/aar" "$T/aar-compat-res"
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j")
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    libr+=("$p=$d/R.txt")
  fi
done

# test-only AARs (androidx.test:monitor from Robolectric): classes only, onto the test class path
for a in "$T"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  unzip -qo "$a" classes.jar -d "$T/test-aar-tmp" && (cd "$T/test-classes" && unzip -qo "$T/test-aar-tmp/classes.jar")
  rm -rf "$T/test-aar-tmp"
done

# aapt2-era XML (macros, <id>, formats on android: attrs ...) -> something aapt v1 accepts
aapt dump resources "$FW" | sed -n 's#.*spec resource 0x0101.... android:attr/\([A-Za-z0-9_]*\): flags=0x40000000#\1#p' > "$T/framework-attrs.txt"
java -DframeworkAttrs="$T/framework-attrs.txt" -DextraRes="$T/aar-compat-res" "$B/tools/AarResFix.java" "$T"/aar/*/res
res+=(-S "$T/aar-compat-res")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${res[@]}" \
  -J "$GEN" ${EXTRA_R_PACKAGES:+--extra-packages "$EXTRA_R_PACKAGES"} \
  -F "$T/resources.ap_" --output-text-symbols "$T"

# non-transitive R classes of the AARs (their code reads e.g. androidx.appcompat.R$attr.x at run time)
java "$B/tools/RGen.java" "$T/R.txt" "$GEN" "${libr[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=de.dalrerex.sdk.ui
PROPS

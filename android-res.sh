#!/usr/bin/env bash
# Android resource step for the Maven build (called by exec-maven-plugin in generate-sources).
#   android-res.sh <basedir> <builddir> <R package> <main jar class path> <test jar class path>
# Inputs : <builddir>/aars/main/*.aar (compile/runtime AARs), <builddir>/aars/all/*.aar (also test ones),
#          both copied by maven-dependency-plugin; <basedir>/src/main/{AndroidManifest.xml,res,assets}
# Outputs: <builddir>/classes/             classes of main AARs (classes.jar + libs/*.jar)
#          <builddir>/test-classes/        classes of test-only AARs (androidx.test:monitor ...)
#          <builddir>/generated-sources/r/ R.java for the app package and every AAR package with resources
#          <builddir>/resources.ap_        binary resource apk (aapt package), ids identical to R.java
#          <builddir>/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
#          <builddir>/kotlinc/main-sources.args  the sources kotlinc compiles: src/main/java and stubs/ less the
#                                   files named in <basedir>/build-excluded.txt (first word of each line), plus R.java
#          <builddir>/kotlinc/javac.args  class path and sources for javac (R.java and the project's .java files)
#          <builddir>/kotlinc/{main,test}-classpath.args  "-classpath ..." for kotlinc (@argfile). The AAR classes
#                                   are unzipped into classes/ for javac and the tests, but kotlinc gets the AARs'
#                                   classes.jar instead: with its own -d folder on its class path (absolute path),
#                                   kotlinc 1.7 fails on nested classes ("cannot access 'X.Y'").
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; PKG=$3; MAIN_CP=${4:-}; TEST_CP=${5:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

EXP=$OUT/aars/exploded
rm -rf "$EXP"; mkdir -p "$EXP" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r"

res_args=(-S "$BASE/src/main/res")
pkgs=()
aar_jars=(); test_aar_jars=()
for aar in "$OUT"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); d=$EXP/$name
  if [ -f "$OUT/aars/main/$name.aar" ]; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || unzip -qo "$j" -d "$dest"
    if [ "$dest" = "$OUT/classes" ]; then aar_jars+=("$j"); else test_aar_jars+=("$j"); fi
  done
  # resources of main AARs only (test AARs such as monitor have none worth merging)
  if [ "$dest" = "$OUT/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AARs are built with aapt2; turn the two aapt2-only forms found in them into aapt(1) syntax:
    #   <id name="x"/>                                  -> <item type="id" name="x"/>
    #   <attr format="float" name="android:alpha"/>     -> <attr name="android:alpha"/>  (in declare-styleable)
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
    #   a layout's forward reference "@id/x" (aapt2 links it, aapt(1) wants "@+id/x")
    find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  fi
done
extra=$( (( ${#pkgs[@]} )) && printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: - || true)

asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"

mkdir -p "$OUT/kotlinc"
join() { local IFS=:; echo "$*"; }
main_kcp=$(join "${aar_jars[@]}" ${MAIN_CP:+"$MAIN_CP"})
test_kcp=$(join "$OUT/classes" "${test_aar_jars[@]}" ${TEST_CP:+"$TEST_CP"})
printf -- '-classpath\n"%s"\n' "$main_kcp" > "$OUT/kotlinc/main-classpath.args"
printf -- '-classpath\n"%s"\n' "$test_kcp" > "$OUT/kotlinc/test-classpath.args"

# the sources: one list of files left out of the build (build-excluded.txt), everything else compiles
EXCL=$BASE/build-excluded.txt
( cd "$BASE" && find src/main/java $([ -d "$BASE/stubs" ] && echo stubs) -type f \( -name "*.kt" -o -name "*.java" \) | sort ) \
  | grep -vxF -f <( [ -f "$EXCL" ] && sed -e 's/#.*//' -e 's/[[:space:]].*//' "$EXCL" | grep . || echo /dev/null ) \
  | sed "s|^|$BASE/|" > "$OUT/kotlinc/sources.txt"
find "$OUT/generated-sources/r" -name '*.java' | sort > "$OUT/kotlinc/r-sources.txt"
cat "$OUT/kotlinc/sources.txt" "$OUT/kotlinc/r-sources.txt" > "$OUT/kotlinc/main-sources.args"
{ printf -- '-classpath\n"%s"\n' "$(join "$OUT/classes" ${MAIN_CP:+"$MAIN_CP"})"
  grep '\.java$' "$OUT/kotlinc/sources.txt" || true
  cat "$OUT/kotlinc/r-sources.txt"; } > "$OUT/kotlinc/javac.args"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: R.java for $PKG + ${#pkgs[@]} library packages; resource apk $OUT/resources.ap_"

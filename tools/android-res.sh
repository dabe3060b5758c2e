#!/bin/sh
# Android glue for plain Maven, run by exec-maven-plugin in generate-sources:
#   sh tools/android-res.sh <basedir> <build dir>
# Input : <build dir>/aars/main/*.aar and <build dir>/aars/test/*.aar
#         (put there by maven-dependency-plugin:copy-dependencies in initialize)
# Output: AAR classes unpacked into <build dir>/classes (main) and <build dir>/test-classes (test),
#         R.java for the app and for every AAR with resources in <build dir>/generated-sources/r,
#         the compiled resource APK <build dir>/resources.ap_ (read by Robolectric).
# Needs Debian packages: aapt android-framework-res unzip.  Paths must not contain spaces.
set -eu
BASE=$1
T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$T/aars
GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

# 1. Explode every AAR; its classes.jar (and libs/*.jar) go onto the class path by being
#    unpacked into the main or test output directory.
for scope in main test; do
  case $scope in main) dest=$T/classes ;; *) dest=$T/test-classes ;; esac
  for aar in "$AARS/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # (unzip only cautions, exit 0, when a jar has no META-INF/ to exclude)
      unzip -q -o "$j" -x 'META-INF/*' -d "$dest" 2>"$T/unzip.err" || { cat "$T/unzip.err" >&2; exit 1; }
    done
  done
done

# 2. Resource dirs of the main AARs, and the packages whose code needs its own R (non-empty R.txt).
#    AARs are made with AAPT2, which accepts syntax that aapt v1 rejects; rewrite it:
#    <id name="x"/> -> <item name="x" type="id"/>;  format="..." on <attr name="android:..."> -> dropped.
SRES=""
PKGS=""
for d in "$AARS"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    SRES="$SRES -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
PKGS=${PKGS#:}

# 3. Debian's framework-res.apk is API 29. Framework attrs that AARs reference but that came later
#    (e.g. android:attr/lStar 0x01010647, API 31) go into a stub 'android' package with their real ids,
#    taken from the AARs' R.txt, and are given to aapt as a second -I.
STUB=$T/android-stub
rm -rf "$STUB"
mkdir -p "$STUB/res/values"
NATTR=$(aapt dump resources "$FW" | grep -m 1 'entryCount=' | sed 's/.*entryCount=\([0-9]*\).*/\1/')
cat "$AARS"/main/*/R.txt 2>/dev/null | awk '
  $1 == "int[]" && $2 == "styleable" { n = 0; for (i = 5; i <= NF; i++) { v = $i; gsub(/[{},]/, "", v); if (v != "") a[$3 "," n++] = v } next }
  $1 == "int" && $2 == "styleable" { p = index($3, "_android_"); if (p > 0) print substr($3, p + 9), a[substr($3, 1, p - 1) "," $4] }' \
  | sort -u > "$STUB/android-attrs.txt"
{
  echo '<resources>'
  while read -r name id; do
    [ -n "$id" ] && [ $((id)) -ge $((0x01010000 + NATTR)) ] || continue
    echo "  <attr name=\"$name\"/><public type=\"attr\" name=\"$name\" id=\"$(printf '0x%08x' $((id)))\"/>"
  done < "$STUB/android-attrs.txt"
  echo '</resources>'
} > "$STUB/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk"

# 4. aapt: R.java (app package + extra packages; ids are 'final' by default, add --non-constant-id
#    for non-final) and the resource APK. The app's res/ comes first and wins over the AARs'.
ASSETS=""
[ -d "$BASE/src/main/assets" ] && ASSETS="-A $BASE/src/main/assets"
set +e
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $SRES $ASSETS \
  -I "$FW" -I "$STUB/android-stub.apk" \
  -J "$GEN" ${PKGS:+--extra-packages "$PKGS"} \
  -F "$T/resources.ap_" > "$T/aapt.log" 2>&1
rc=$?
set -e
# the stub package makes aapt warn about entry counts: expected, hidden
grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' -e 'nothing matches overlay' "$T/aapt.log" >&2 || true
exit $rc

#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Runs in the generate-sources phase, right after
# maven-dependency-plugin copied every AAR to target/aar/{main,test}/<groupId>.<artifactId>-<version>.aar.
#  1. unzips each AAR to a directory of the same name, and puts its classes.jar (+ libs/*.jar) on the
#     class path by unzipping it into target/classes (main AARs) or target/test-classes (test-only AARs);
#  2. runs Debian's aapt (v1) once over the app's and all AARs' resources, linked against API 29's
#     framework-res.apk: R.java for the app package and for every AAR package that has resources,
#     into target/generated-sources/r, and the resource APK target/android/resources.ap_;
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Needs: apt-get install -y aapt android-framework-res   (plus unzip and perl, both on Debian)
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T=${2:-$BASE/target}
APP_PKG=com.velvanex.android
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prepare: run 'apt-get install -y aapt android-framework-res' first" >&2
  exit 1
fi

# --- 1. AARs -> directories -> class path ----------------------------------------
unpack_aars() { # $1 = directory that maven-dependency-plugin copied *.aar files into
  local f d
  for d in "$1"/*/; do # an unpacked AAR whose .aar was not copied this time is stale: drop it
    [ -d "$d" ] && [ ! -f "${d%/}.aar" ] && rm -rf "$d"
  done
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      # aapt v1 does not know aapt2's <id name="x"/> (lifecycle 2.3, savedstate 1.1, ...)
      if [ -d "$d/res" ]; then
        { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } |
          xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      fi
    fi
    rm -f "$f" # so that the next build's copy tells which AARs are current
  done
  return 0
}
put_classes() { # $1 = directory of unpacked AARs, $2 = class output directory
  local d j
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  return 0
}
mkdir -p "$T/aar/main" "$T/aar/test" "$T/classes" "$T/test-classes"
unpack_aars "$T/aar/main"
unpack_aars "$T/aar/test"
put_classes "$T/aar/main" "$T/classes"
put_classes "$T/aar/test" "$T/test-classes"

# Umeng's obfuscated classes are Java 7 (v51) class files with broken StackMapTables, which HotSpot
# rejects ("VerifyError: Expecting a stackmap frame"). Marked v50, they go to HotSpot's old
# type-inferring verifier, which accepts them. (ART ignores stack maps: only the JVM cares.)
if [ -d "$T/classes/com/umeng" ]; then
  find "$T/classes/com/umeng" -name '*.class' -print0 | xargs -0 -r perl -e '
    for my $f (@ARGV) {
      open(my $h, "+<", $f) or die "$f: $!"; binmode $h; seek($h, 6, 0); read($h, my $v, 2);
      if (unpack("n", $v) == 51) { seek($h, 6, 0); print $h pack("n", 50); }
      close $h;
    }'
fi

# --- 2. aapt: R.java for every package + resources.ap_ ------------------------------
RES=(-S "$BASE/src/main/res")
ASSETS=()
PKGS=()
if [ -d "$BASE/src/main/assets" ]; then ASSETS+=(-A "$BASE/src/main/assets"); fi
for d in "$T"/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    RES+=(-S "${d}res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)")
  fi
  if [ -d "${d}assets" ] && [ -n "$(ls -A "${d}assets")" ]; then ASSETS+=(-A "${d}assets"); fi
done
EXTRA=()
EXTRA_PKGS=$({ printf '%s\n' "${PKGS[@]}" | grep -v -x -e '' -e "$APP_PKG" || true; } | sort -u | paste -sd: -)
if [ -n "$EXTRA_PKGS" ]; then EXTRA=(--extra-packages "$EXTRA_PKGS"); fi

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/android"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES[@]}" "${ASSETS[@]}" "${EXTRA[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"

# --- 3. Robolectric: use these resources (binary resources mode reads the .ap_) -------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS

#!/usr/bin/env bash
# Android glue for a plain Maven build (no Android SDK, no Gradle).
#  1. Resolves the Android libraries of tools/android-libs.txt (group:artifact:version:type [test]),
#     each without its dependencies: Maven cannot resolve AndroidX POMs transitively.
#  2. Unzips each one's classes (an AAR's classes.jar and libs/*.jar, or the jar itself) into
#     target/classes, or target/test-classes for test-only ones.
#  3. Runs Debian's aapt once over the app's res and every AAR's res: R.java for the app and every
#     library package, and target/android/resources.ap_ (resources + binary manifest) for Robolectric.
# usage: android-prep.sh <basedir> <build dir> <local Maven repository>
set -euo pipefail

BASEDIR=$1
TARGET=$2
REPO=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
GEN=$TARGET/android
AARS=$GEN/aars
RGEN=$TARGET/generated-sources/r
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
LIBS=$BASEDIR/tools/android-libs.txt

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$AARS" "$RGEN" "$TARGET/classes/.aar-stamps" "$TARGET/test-classes/.aar-stamps"

# 1. A throw-away POM holding the list, resolved by a nested Maven into two class path files.
if [ ! -f "$GEN/libs-all.txt" ] || [ "$LIBS" -nt "$GEN/libs-all.txt" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>0</version><dependencies>'
    while read -r coords scope; do
      IFS=: read -r g a v t <<< "$coords"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$LIBS"
    echo '</dependencies></project>'
  } > "$GEN/libs-pom.xml"
  for scope in runtime test; do
    mvn -q -B -f "$GEN/libs-pom.xml" -Dmaven.repo.local="$REPO" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
      -DincludeScope=$scope -Dmdep.outputFile="$GEN/libs-$scope.txt"
  done
  mv "$GEN/libs-test.txt" "$GEN/libs-all.txt"
fi

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN < <(split "$GEN/libs-runtime.txt")
mapfile -t ALL < <(split "$GEN/libs-all.txt")
is_main() { local x; for x in "${MAIN[@]}"; do [ "$x" = "$1" ] && return 0; done; return 1; }

# 2. Class paths, and each AAR's res and package name
RES_ARGS=()
PKGS=()
for lib in "${ALL[@]}"; do
  name=$(basename "$lib")
  if is_main "$lib"; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  stamp=$dest/.aar-stamps/$name   # in the class dir: unpacked again whenever that dir is wiped
  dir=$AARS/${name%.aar}
  if [ ! -f "$stamp" ] || [ "$lib" -nt "$stamp" ]; then
    if [ "${lib%.aar}" = "$lib" ]; then
      unzip -q -o "$lib" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$dest"
    else
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$lib" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt 1 (framework-res of API 29) lacks android:lStar (API 31): androidx.core's styleable
        # attr becomes a local "android_lStar", which gives R the same field name.
        for f in $({ grep -rl 'android:lStar' "$dir/res" 2>/dev/null || true; }); do
          sed -i 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$f"
          sed -i '/android:lStar/d' "$f"
        done
        # aapt 1 does not know aapt2's shorthand <id name="x"/>
        { grep -rl '<id ' "$dir/res" 2>/dev/null || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      fi
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
      done
    fi
    touch "$stamp"
  fi
  [ -d "$dir" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

# 3. Robolectric reads activities from the binary manifest in the APK: the compose test rule's
#    ComponentActivity is added there (the APK serves only Robolectric).
mkdir -p "$GEN/test"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$MANIFEST" > "$GEN/test/AndroidManifest.xml"
rm -rf "$RGEN"; mkdir -p "$RGEN"
aapt package -f -m --auto-add-overlay -M "$GEN/test/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" --extra-packages "$EXTRA" -J "$RGEN" -F "$GEN/resources.ap_"

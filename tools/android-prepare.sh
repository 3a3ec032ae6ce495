#!/usr/bin/env bash
# Prepares what javac, kotlinc, aapt and Robolectric need, before the compilers run:
#   * target/sources: src/main/java less the files of tools/build-excludes.txt, plus stubs/java
#   * each AAR that Maven copied into target/aar-files/{main,test} unzipped into target/aars/<scope>/,
#     its classes.jar (and libs/*.jar) unpacked into target/classes (main) or target/test-classes (test)
#   * Debian's aapt over src/main/res and every AAR's res/: R.java for the app and each library package
#     (target/generated-sources/r) and the binary resources (target/resources.ap_) that Robolectric loads
#   * BuildConfig for the app package
set -euo pipefail
BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
APP_PACKAGE=${3:?app package}
BUILD_TYPE=${4:-debug}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

SOURCES="$BUILD/sources"
rm -rf "$SOURCES"; mkdir -p "$SOURCES"
cp -r "$BASEDIR/src/main/java/." "$SOURCES/"
[ -d "$BASEDIR/stubs/java" ] && cp -r "$BASEDIR/stubs/java/." "$SOURCES/"
# One exclude list: files (paths under src/main/java, # comments allowed) that stay out of the build.
{ grep -v '^\s*\(#\|$\)' "$BASEDIR/tools/build-excludes.txt" || true; } | while read -r f; do rm -f "$SOURCES/$f"; done

explode() { # scope classes-dir [unzip -x patterns...]
  local scope=$1 classes=$2; shift 2
  mkdir -p "$classes"
  for aar in "$BUILD"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    local dir="$BUILD/aars/$scope/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 rejects <attr format=".." name="android:x"/> inside a declare-styleable: framework attrs need no format
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes" "$@"
    done
  done
}

explode main "$BUILD/classes" -x 'META-INF/*.kotlin_module'
# androidx.test:monitor ships a .kotlin_module of a newer Kotlin that kotlinc 1.7 cannot read
explode test "$BUILD/test-classes" -x 'META-INF/*.kotlin_module'

RES_ARGS=(-S "$BASEDIR/src/main/res")
EXTRA=()
for dir in "$BUILD"/aars/main/*/; do
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && EXTRA+=("$pkg")
  fi
done
EXTRA_PACKAGES=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

GEN="$BUILD/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$EXTRA_PACKAGES" \
  -J "$GEN" \
  -F "$BUILD/resources.ap_"

PKG_DIR="$GEN/${APP_PACKAGE//.//}"
mkdir -p "$PKG_DIR"
cat > "$PKG_DIR/BuildConfig.java" <<JAVA
package $APP_PACKAGE;

public final class BuildConfig {
  public static final String BUILD_TYPE = "$BUILD_TYPE";
}
JAVA

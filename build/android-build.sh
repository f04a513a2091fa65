#!/usr/bin/env bash
# Unpacks AARs copied by maven-dependency-plugin, extracts their classes.jar (+ libs/*.jar) into
# target/aar-classes (compile/runtime AARs) and target/aar-test-classes (test-only AARs), which the
# pom adds to kotlinc's and surefire's class paths, and runs Debian's aapt (1) to produce the
# R.java files (app + every library package with resources) and the resource apk for Robolectric.
# Usage: android-build.sh <basedir> <app-package>
set -euo pipefail
BASE="$1"; APP_PKG="$2"
T="$BASE/target"
AAPT="${AAPT:-aapt}"
FRAMEWORK="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir of .aar files, $2 = where classes go
  local src="$1" classes="$2"
  mkdir -p "$classes"
  [ -d "$src" ] || return 0
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name="$(basename "$aar" .aar)"
    local dir="$T/aar/$name"
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt 1 cannot read two forms that AGP's merger normalizes away:
      #  <id name="x"/>  ->  <item type="id" name="x"/>
      #  <attr format="..." name="android:foo"/> (re-typing a framework attr in a styleable) -> drop format
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
          s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
          s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
          s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;
          s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>}{<attr name="$1"/>}g;
        ' {} +
      fi
      touch "$dir/.unpacked"
    fi
    # classes.jar plus any libs/*.jar. Keep META-INF/*.kotlin_module: without it kotlinc
    # cannot see Kotlin top-level functions (e.g. androidx.core.view.children from core-ktx).
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes"
    done
  done
}
# NOT into target/classes: kotlinc drops its own -d directory from the class path, so classes
# unpacked there are invisible to it ("supertypes ... cannot be resolved").
unpack "$T/aar-files" "$T/aar-classes"
# test-only AARs (androidx.test:monitor, espresso-idling-resource from Robolectric): copy-dependencies
# cannot select "test scope only", so drop those already unpacked for compile/runtime.
if [ -d "$T/aar-test-files" ]; then
  for f in "$T"/aar-test-files/*.aar; do
    if [ -e "$T/aar-files/$(basename "$f")" ]; then rm -f "$f"; fi
  done
fi
unpack "$T/aar-test-files" "$T/aar-test-classes"

# kotlinc 1.7 crashes ("Protocol message contained an invalid tag (zero)") on META-INF/*.kotlin_module
# files written by Kotlin >= 1.8 (new header), e.g. androidx.test:monitor 1.8.0. Drop those; only
# Kotlin top-level functions of that library become invisible to kotlinc.
for km in "$T"/aar-classes/META-INF/*.kotlin_module "$T"/aar-test-classes/META-INF/*.kotlin_module; do
  [ -f "$km" ] || continue
  read -r major minor < <(od -An -t u1 -j 4 -N 8 "$km" | awk '{print $4, $8}')
  if [ "$major" -gt 1 ] || [ "$minor" -ge 8 ]; then echo "dropping $km (metadata $major.$minor)"; rm -f "$km"; fi
done

# ---- resources ----
# App res first (wins), then library res dirs. Libraries with resources get their own R class.
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for dir in "$T"/aar/*/; do
  dir="${dir%/}"
  [ -f "$dir/AndroidManifest.xml" ] || continue
  # only compile/runtime AARs (those that came from aar-files) contribute resources
  [ -f "$T/aar-files/$(basename "$dir").aar" ] || continue
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # a library needs an R class when it declares resources (non-empty R.txt)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# aapt 1 rejects a forward reference @id/x when @+id/x comes later in the file (aapt 2 allows it):
# declare every @+id/ used by any layout as <item type="id"> in an extra, lowest-priority res dir.
IDS="$T/generated-res/ids"
mkdir -p "$IDS/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i=1; i<${#RES_ARGS[@]}; i+=2)); do
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_ARGS[$i]}" 2>/dev/null || true
  done | sed 's|@+id/||' | sort -u | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'
} > "$IDS/values/generated_ids.xml"
RES_ARGS+=(-S "$IDS")

GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$T/orderspeed-res.apk"

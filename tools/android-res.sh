#!/usr/bin/env bash
# Android resource step of the Maven-only build. exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin has copied every AAR of the build to target/aars/{main,test}/.
#  1. installs Debian's aapt + android-framework-res (and unzip) when missing (root: CI is root)
#  2. unzips each AAR and rewrites the few aapt2-only constructs of its res/ that the old aapt
#     (Android 10, framework API 29) rejects
#  3. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test-only AARs: androidx.test:monitor)
#  4. runs aapt on src/main/res + every AAR's res/: R.java for the app package and one for each
#     library package (--extra-packages), and target/android/resources.ap_
#  5. writes com/android/tools/test_config.properties, which tells Robolectric where the
#     resources apk, manifest and assets are
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/.." && pwd)}
BUILD_DIR=${BUILD_DIR:-$BASEDIR/target}
R_PACKAGE=${R_PACKAGE:?R_PACKAGE (the manifest package) is required}
MANIFEST=${MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$BASEDIR/src/main/res}
APP_ASSETS=${APP_ASSETS:-$BASEDIR/src/main/assets}
MIN_SDK=${MIN_SDK:-21}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

AARS=$BUILD_DIR/aars
OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/r
CFG=$BUILD_DIR/generated-test-resources/android/com/android/tools
mkdir -p "$OUT" "$BUILD_DIR/classes" "$BUILD_DIR/test-classes" "$CFG"

# ---- 1. tools ---------------------------------------------------------------------------
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ]          || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  if [ "$(id -u)" != 0 ]; then
    echo "[android-res] missing ${need[*]}: run  sudo apt-get install -y ${need[*]}" >&2
    exit 1
  fi
  echo "[android-res] installing ${need[*]} with apt-get"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q >/dev/null
  apt-get install -y -q --no-install-recommends "${need[@]}" >/dev/null
fi

# ---- 2. unzip + rewrite the AARs ------------------------------------------------------------
# Library values written for aapt2 that the old aapt rejects, rewritten in the copy under target/:
#  <id name="x"/>                      -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="f" name="android:x"/> -> <attr name="android:x"/>     ("Attribute android:x has already been defined")
#  <attr name="android:lStar"/>        -> <attr name="android_lStar"/> (API 31 attribute unknown to framework-res 29;
#       androidx.core >= 1.7 declares it in ColorStateListItem. The renamed attribute keeps the R field
#       R.styleable.ColorStateListItem_android_lStar that core's ColorStateListInflaterCompat reads; no
#       library XML that aapt accepts sets android:lStar, so nothing is lost. Defined in ids-res below.)
#  <dimen name="x">30%</dimen>         -> <item type="dimen" format="fraction" ...> (Material >= 1.6)
patch_res() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar"/>#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\?\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    {} +
}

# maven-dependency-plugin copied this build's AARs to target/aars/{main,test}/<group>.<artifact>-<version>.aar
# (maven-clean-plugin removed the previous build's copies first); each one is unzipped into
# target/aars/{main,test}/x/<same name>/ unless the same AAR, patched by this same script, already is.
SCRIPT_SUM=$(cksum < "$0")
aar_roots() {
  local dir=$1 a d sum
  [ -d "$dir" ] || return 0
  mkdir -p "$dir/x"
  for d in "$dir"/x/*/; do            # drop AARs no longer in the build
    [ -d "$d" ] && [ ! -f "$dir/$(basename "$d").aar" ] && rm -rf "$d"
  done
  for a in "$dir"/*.aar; do
    [ -f "$a" ] || continue
    d=$dir/x/$(basename "$a" .aar)
    sum="$(cksum < "$a") $SCRIPT_SUM"
    if [ "$(cat "$d/.aar-cksum" 2>/dev/null)" != "$sum" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
      patch_res "$d/res"
      echo "$sum" > "$d/.aar-cksum"
    fi
    echo "$d"
  done
}
mapfile -t MAIN_AARS < <(aar_roots "$AARS/main")
mapfile -t TEST_AARS < <(aar_roots "$AARS/test")

# ---- 3. classes on the class path -----------------------------------------------------------
# Redone only when the set of AARs changed; the files put there last time are removed first.
extract() { # $1 = target dir, rest = AAR roots; prints the files it wrote (relative paths)
  local dest=$1 d j; shift
  for d in "$@"; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"
      unzip -Z1 "$j" | grep -v '/$' || true
    done
  done
  # a jar's manifest, signatures and module-info have no place in a class folder
  rm -f "$dest/META-INF/MANIFEST.MF" "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest/module-info.class"
}
stamp=$(for d in "${MAIN_AARS[@]}" "${TEST_AARS[@]}"; do echo "$d $(cat "$d/.aar-cksum")"; done | cksum)
if [ "$(cat "$OUT/classes.stamp" 2>/dev/null)" != "$stamp" ]; then
  for t in classes test-classes; do
    [ -f "$OUT/$t.list" ] && (cd "$BUILD_DIR/$t" && xargs -d '\n' rm -f < "$OUT/$t.list")
  done
  extract "$BUILD_DIR/classes" "${MAIN_AARS[@]}" > "$OUT/classes.list"
  extract "$BUILD_DIR/test-classes" "${TEST_AARS[@]}" > "$OUT/test-classes.list"
  echo "$stamp" > "$OUT/classes.stamp"
  echo "[android-res] classes of ${#MAIN_AARS[@]} main AARs -> target/classes, ${#TEST_AARS[@]} test AARs -> target/test-classes"
fi

# ---- 4. aapt --------------------------------------------------------------------------------
# Skipped when nothing it reads changed, so that unchanged R.java files don't make javac recompile.
aapt_stamp=$( { echo "$stamp $SCRIPT_SUM $R_PACKAGE $MIN_SDK"; cksum < "$MANIFEST";
  for r in "$APP_RES" "$APP_ASSETS"; do if [ -d "$r" ]; then find "$r" -type f -printf '%p %s %T@\n'; fi; done | sort; } | cksum)
if [ "$(cat "$OUT/aapt.stamp" 2>/dev/null)" = "$aapt_stamp" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -f "$CFG/test_config.properties" ] && [ -d "$GEN" ]; then
  echo "[android-res] resources up to date"
  exit 0
fi
rm -f "$OUT/aapt.stamp"
# -S order matters to the old aapt: the first definition wins. The app's res comes first.
res_args=(-S "$APP_RES")
pkgs=()
for d in "${MAIN_AARS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class for every library whose R.txt lists resources (its code refers to them)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$R_PACKAGE" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# The old aapt wants an id declared before a layout refers to it with @id/ (aapt2 does not care):
# declare every @+id/ of every res dir (app + libraries) in one extra values file, last in line.
IDS=$OUT/ids-res
rm -rf "$IDS"; mkdir -p "$IDS/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${res_args[i]}" 2>/dev/null || true
  done | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '  <attr name="android_lStar" format="float"/>'
  echo '</resources>'
} > "$IDS/values/ids.xml"
res_args+=(-S "$IDS")

# merged assets: libraries first, the app's own last (wins)
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for d in "${MAIN_AARS[@]}"; do if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi; done
if [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS/." "$OUT/assets/"; fi
asset_args=()
if [ -n "$(ls -A "$OUT/assets")" ]; then asset_args=(-A "$OUT/assets"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"} \
  --min-sdk-version "$MIN_SDK" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
echo "[android-res] aapt: $(( ${#res_args[@]} / 2 )) res dirs -> target/android/resources.ap_; R classes for $R_PACKAGE and $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"

# ---- 5. Robolectric config -----------------------------------------------------------------
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$R_PACKAGE
EOF
echo "$aapt_stamp" > "$OUT/aapt.stamp"

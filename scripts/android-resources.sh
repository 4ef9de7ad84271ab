#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in
# generate-sources, from the project's base directory.
#   1. unpack every AAR that Maven resolved (lists written by dependency:build-classpath);
#   2. put each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs)
#      or target/test-classes (test-only AARs): the build's own output directories are
#      on the class path of kotlinc, javac, surefire and exec (and of kapt, see pom.xml);
#   3. compile src/main/res plus every AAR's res with Debian's aapt against the
#      API 29 framework-res.apk, writing R.java for the app package and for every
#      library package whose classes use their own R (plus EXTRA_R_PACKAGES), and
#      the binary resources APK that Robolectric reads.
# Usage: android-resources.sh APP_PACKAGE BUILD_DIR MAIN_AAR_LIST ALL_AAR_LIST "EXTRA_R_PACKAGES"
set -euo pipefail

app_pkg=$1 build=$2 main_list=$3 all_list=$4 extra_r=${5:-}
framework=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
work=$build/android
gen=$build/generated-sources/r

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }
grep -q "package=\"$app_pkg\"" "$manifest" || { echo "$manifest: package is not $app_pkg" >&2; exit 1; }

rm -rf "$work/aar" "$work/ids" "$work/rtxt" "$gen"
mkdir -p "$work/aar" "$work/rtxt" "$gen" "$build/classes" "$build/test-classes"

# dependency:build-classpath writes one line of ':'-separated .aar paths, in Maven's order
# (declaration order, depth first), which is also the order of resource precedence below.
read_list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }   # (the file has no final newline)
# Does a jar's bytecode name PKG/R$... ? (no pipefail: grep -q stops reading early)
uses_r() { (set +o pipefail; unzip -p "$1" '*.class' 2>/dev/null | grep -aqF "${2//.//}/R\$"); }

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
r_pkgs=()

while read -r aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -q -o "$aar" -d "$dir"
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$build/classes"
    # Does this library reference its own R (pkg/R$...)? Then aapt must generate that R.
    if [ -n "$pkg" ] && uses_r "$jar" "$pkg"; then
      r_pkgs+=("$pkg")
      [ -f "$dir/R.txt" ] && cat "$dir/R.txt" >> "$work/rtxt/$pkg.txt"
    fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Newer AARs are written for aapt2; rewrite spellings that aapt (v1) rejects but that
    # mean the same: <id name="x"/> is <item type="id" name="x"/>; a format on a framework
    # attribute (<attr format="float" name="android:alpha"/>) is redundant; a fraction in
    # <dimen> (30%) is <item type="dimen" format="fraction">.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done < <(read_list "$main_list")

# AARs only on the test class path (androidx.test:monitor, via Robolectric): classes only.
while read -r aar; do
  grep -qF "$aar" "$main_list" && continue
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/test-classes"
  done
done < <(read_list "$all_list")
# a module descriptor in a class-path directory would make kotlinc treat it as a module
rm -f "$build/classes/module-info.class" "$build/test-classes/module-info.class"

# aapt (v1) cannot resolve @id/x written before the @+id/x that declares it (material's
# layouts do that; aapt2 allows it): declare every @+id of every res dir up front.
mkdir -p "$work/ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${res_args[$i]}" || true
  done | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$work/ids/values/ids.xml"
res_args+=(-S "$work/ids")

for p in $extra_r; do r_pkgs+=("$p"); done
extra=$(printf '%s\n' "${r_pkgs[@]}" | sort -u | grep -vxF "$app_pkg" | paste -sd: -)
extra_args=()
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

# --max-res-version 29: drop resource directories for API 30+ (material's values-v31 names
# framework resources that the API 29 framework-res.apk does not have).
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$manifest" -I "$framework" "${res_args[@]}" "${assets[@]}" "${extra_args[@]}" \
  -J "$gen" -F "$work/resources.ap_"

# aapt wrote every extra R with all ~20k symbols (and javadoc): 2 MB each, slow for kapt and
# javac. A library's classes only read the symbols its R.txt lists: keep just those. The
# packages the app's code imports (EXTRA_R_PACKAGES) keep everything.
app_r=$gen/${app_pkg//.//}/R.java
for p in "${r_pkgs[@]}"; do
  [[ " $extra_r " == *" $p "* ]] && continue
  [ -s "$work/rtxt/$p.txt" ] || continue
  out=$gen/${p//.//}/R.java
  awk -v pkg="$p" -f scripts/filter-r.awk "$work/rtxt/$p.txt" "$app_r" > "$out.tmp" && mv "$out.tmp" "$out"
done

# BuildConfig, as Android's Gradle plugin would write it
mkdir -p "$gen/${app_pkg//.//}"
cat > "$gen/${app_pkg//.//}/BuildConfig.java" <<JAVA
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$app_pkg";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
JAVA

echo "android-resources: $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg and ${extra//:/ }"

#!/usr/bin/env bash
# Called by pom.xml (generate-sources) from the project dir, after the AARs were copied to target/aar-files/
# (app) and target/aar-test-files/ (test only). Unpacks each to target/aar/<name>/, its classes.jar (and libs/*.jar)
# into target/classes (target/test-classes for test AARs), then runs Debian's aapt (v1) over src/main/res plus
# every AAR's res (fixed copies in target/aar-res/) and writes
#   target/android/resources.ap_                  (Robolectric's android_resource_apk)
#   target/generated-sources/r/<package>/R.java   (app package and every AAR package)
#   target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
APP=${1:?app package}
T=target; FIXED=$T/aar-res; OUT=$T/android; GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Class dirs and javac's incremental state start empty on every build: kotlinc and javac rebuild all anyway
# (R.java is new each time), and javac would otherwise delete class files that now come from Kotlin.
rm -rf "$T"/classes "$T"/test-classes "$T"/kotlin-*classes "$T/maven-status" "$T/aar" "$FIXED" "$OUT" "$GEN"; mkdir -p "$FIXED" "$OUT/r"

unpack() { # unpack AARs of $1 into target/aar/<name>/, their jars' classes into $2
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    local d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar-test-files" "$T/test-classes"; rm -rf "$T/aar"
unpack "$T/aar-files" "$T/classes"

res=(); pkgs=("$APP")
[ -d src/main/res ] && res+=(-S src/main/res)
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  cp -r "$d/res" "$FIXED/$n"
  res+=(-S "$FIXED/$n")
done

# aapt v1 quirks in the AARs' resources (copies under target/ only):
#  <id name="x"/> -> <item type="id" name="x"/>; no format="" on android: attrs in declare-styleable;
#  layouts that name @id/x before @+id/x declares it.
find "$FIXED" -path '*/values*' -name '*.xml' -exec perl -pi -e '
  s#<id\s+name="([^"]*)"\s*(/>|>\s*</id>)#<item type="id" name="$1"/>#g;
  s#<attr\b([^>]*)>#my $x = $1; $x =~ s/\s+format="[^"]*"// if $x =~ /name="android:/; "<attr$x>"#ge;' {} +
find "$FIXED" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
  -F "$OUT/resources.ap_" -J "$OUT/r"

# Debian's aapt writes one R.java (no package dirs): one copy per package, only the package line changed.
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "$GEN/${p//.//}"
  sed "s/^package .*;/package $p;/" "$OUT/r/R.java" > "$GEN/${p//.//}/R.java"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP
EOF

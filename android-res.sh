#!/usr/bin/env bash
# Android glue for the Maven build; run by exec-maven-plugin in generate-sources.
#   1. unzips each AAR that Maven copied to target/aars (main scope) and target/aars-test (test scope),
#      and puts its classes.jar + libs/*.jar onto the class path by extracting them into
#      target/classes or target/test-classes;
#   2. patches the AAR res/ files that Debian's aapt v1 (Android 10) cannot read;
#   3. runs aapt once for the app and every AAR: R.java for the app package, the extra app packages
#      and each AAR package that has resources, plus the binary resource apk;
#   4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
# Needs: bash, unzip, perl, aapt, /usr/share/android-framework-res/framework-res.apk
#        (apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

T=$(realpath "${1:-target}")
B=$(cd "$(dirname "$0")" && pwd)
APP_PKG=com.rentenix.proxy
APP_EXTRA_PKGS=com.goodl.aes          # more R packages generated from the same app resources
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml

for tool in aapt unzip perl python3; do
  command -v $tool >/dev/null || { echo "android-res.sh: '$tool' missing (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "android-res.sh: $FW missing (apt-get install -y android-framework-res)" >&2; exit 1; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/tmp"

# Android libraries, listed flat in android-libs.txt (group:artifact:version[:aar]) and fetched without their
# transitive POMs, which Maven cannot reconcile (androidx pins siblings with hard ranges)
if [ ! -f "$T/aars/.done" ] || [ "$B/android-libs.txt" -nt "$T/aars/.done" ]; then
  mkdir -p "$T/libs-pom"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$B/android-libs.txt"
    echo '</dependencies></project>'; } > "$T/libs-pom/pom.xml"
  mvn -q -B -f "$T/libs-pom/pom.xml" ${MAVEN_REPO_LOCAL:+-Dmaven.repo.local=$MAVEN_REPO_LOCAL} \
    org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory="$T/aars"
  touch "$T/aars/.done"
fi

# android:* attributes that the framework-res.apk we compile against (API 29) knows
FW_ATTRS=$T/aar/framework-attrs.txt
[ -s "$FW_ATTRS" ] || aapt dump resources "$FW" | grep -oE ' android:attr/[A-Za-z0-9_]+' | sed 's| android:attr/||' | sort -u > "$FW_ATTRS"

# aapt v1 cannot read some things newer AGP versions put into AAR values files:
#  - <id name="x"/>                       -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/>  -> format dropped (aapt v1: "already defined")
#  - android:x attrs missing from API 29 (android:lStar, API 31): in a declare-styleable it becomes a
#    local attr "android_x", so the R.styleable.Foo_android_x field library code reads still exists;
#    style items <item name="android:x"> for such attrs are dropped.
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -i -ne '
    BEGIN { open(F, "<", "'"$FW_ATTRS"'") or die; while (<F>) { chomp; $ok{$_} = 1 } close F; }
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    if (/<attr\b[^>]*name="android:/) { s/\s+format="[^"]*"//; }
    if (/<attr\b[^>]*name="android:([A-Za-z0-9_]+)"/ && !$ok{$1}) {
      my $fmt = ($1 eq "lStar") ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction";
      s{<attr\b[^>]*name="android:([A-Za-z0-9_]+)"[^>]*?/>}{<attr name="android_$1" format="$fmt"/>};
    }
    next if /<item\b[^>]*name="android:([A-Za-z0-9_]+)"/ && !$ok{$1};
    print;'
}

# unpack <dir of .aar files> <class output dir>; prints "package<TAB>resdir" for AARs with resources
unpack() {
  local src=$1 out=$2 f n d
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$n
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      [ -d "$d/res" ] && fix_res "$d/res"
      touch "$d/.done"
    fi
    if [ ! -f "$out/.aar-$n" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
      done
      touch "$out/.aar-$n"
    fi
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      printf '%s\t%s\n' "$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")" "$d/res"
    fi
  done
}

for j in "$T"/aars/*.jar; do
  [ -f "$T/classes/.jar-$(basename "$j")" ] || { unzip -qo "$j" -d "$T/classes"; touch "$T/classes/.jar-$(basename "$j")"; }
done
LIBS=$(unpack "$T/aars" "$T/classes")
unpack "$T/aars-test" "$T/test-classes" >/dev/null

# R.java + resource apk, only when an input changed
RES_ARGS=(-S "$B/src/main/res")
PKGS=$APP_EXTRA_PKGS
while IFS=$'\t' read -r pkg res; do
  [ -n "$pkg" ] || continue
  RES_ARGS+=(-S "$res"); PKGS="$PKGS:$pkg"
done <<< "$LIBS"
APK=$T/resources.ap_
if [ ! -f "$APK" ] || [ -n "$(find "$B/src/main/res" "$B/src/main/assets" "$MANIFEST" "$T/aars" -newer "$APK" -print -quit 2>/dev/null)" ]; then
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" -I "$FW" "${RES_ARGS[@]}" \
    --custom-package "$APP_PKG" --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -F "$APK.tmp"
  # aapt v1 refuses non-ASCII asset names, so the assets are added here (names flagged UTF-8)
  [ -d "$B/src/main/assets" ] && python3 -c 'import os, sys, zipfile
z = zipfile.ZipFile(sys.argv[1], "a")
for d, _, fs in os.walk(sys.argv[2] + "/assets"):
    for f in fs: z.write(os.path.join(d, f), os.path.relpath(os.path.join(d, f), sys.argv[2]), zipfile.ZIP_DEFLATED)' "$APK.tmp" "$B/src/main"
  mv "$APK.tmp" "$APK"
fi

# Robolectric "build system API" file (read from the test class path)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: R classes for $APP_PKG:$PKGS"

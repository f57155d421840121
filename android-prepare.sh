#!/bin/sh
# Run by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin has copied
# every AAR to target/aars/main (compile+runtime scope) and target/aars/test (test scope).
#  1. unzips each AAR and its classes.jar (+ libs/*.jar) into target/classes or target/test-classes
#     (both are on Maven's class paths, ahead of the dependency jars);
#  2. compiles app + AAR resources with Debian's aapt (API 29 framework) into target/openview.ap_,
#     generating the AARs' R classes (same ids) with --extra-packages and compiling them with javac;
#  3. checks that the hand-written src/main/java/<package>/R.java matches the compiled table;
#  4. writes com/android/tools/test_config.properties for Robolectric.
set -eu
cd "$(dirname "$0")"
B=$(pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$B/src/main/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/aapt"
mkdir -p "$T/aar" "$T/aapt/r" "$T/classes" "$T/test-classes"
pkgs=""; test_pkgs=""; resdirs=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/aars/$scope/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" &&
      unzip -Z1 "$d/classes.jar" | grep '\.class$' | sed "s|\$| $(basename "$d")|" >> "$T/aapt/classes.txt"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs:$p"; [ $scope = test ] && test_pkgs="$test_pkgs $p"
    fi
    [ -d "$d/res" ] && resdirs="$resdirs -S $d/res"
  done
done

# Two AARs with the same class (e.g. lifecycle-viewmodel-ktx 2.6 next to lifecycle-viewmodel 2.8) would
# silently overwrite each other above: align the versions in pom.xml (flatdeps.py does) instead.
dups=$(sort "$T/aapt/classes.txt" | awk '$1==p{print p" ("q", "$2")"} {p=$1; q=$2}')
[ -z "$dups" ] || { echo "android-prepare: classes found in two AARs:" >&2; echo "$dups" | head -20 >&2; exit 1; }

# aapt (v1, API 29) cannot read aapt2-era syntax or attrs newer than API 29:
#  <id name="x"/> -> <item type="id" name="x"/>; drop lines naming android: attrs unknown to framework-res.
aapt dump resources "$FW" 2>/dev/null | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$T/aapt/fw-attrs.txt"
vals=$(find "$T/aar" -path '*/res/values*' -name '*.xml')
if [ -n "$vals" ]; then
  sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' $vals
  grep -oh 'name="android:[A-Za-z0-9_]*"' $vals | sed 's/name="android:\(.*\)"/\1/' | sort -u > "$T/aapt/used-attrs.txt"
  for a in $(comm -23 "$T/aapt/used-attrs.txt" "$T/aapt/fw-attrs.txt"); do
    echo "android-prepare: dropping android:$a (newer than framework-res API 29)"
    sed -i "/name=\"android:$a\"/d" $vals
  done
fi

# The app's res/ comes first (wins); AAR res dirs are overlays.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$B/src/main/res" $resdirs -I "$FW" \
  --extra-packages "${pkgs#:}" -J "$T/aapt/r" -F "$T/openview.ap_"

# Hand-written R.java must agree with the compiled table (public.xml pins the ids).
gen=$T/aapt/r/$(echo "$PKG" | tr . /)/R.java
mine=$B/src/main/java/$(echo "$PKG" | tr . /)/R.java
bad=""
for kv in $(sed -n 's/.*[[:space:]]int \([A-Za-z0-9_]*\) *= *\([0-9]*\) *;.*/\1=\2/p' "$mine"); do
  want=$(printf 'int %s=0x%08x;' "${kv%%=*}" "${kv#*=}")
  grep -q "$want" "$gen" || bad="$bad ${kv%%=*}"
done
[ -z "$bad" ] || { echo "android-prepare: ids in $mine differ from the compiled table:$bad" >&2; exit 1; }
rm "$gen"

# AAR R classes: main ones into target/classes, test-only ones into target/test-classes.
main_src=""; test_src=""
for f in $(find "$T/aapt/r" -name R.java); do
  p=$(sed -n 's/^package \(.*\);/\1/p' "$f")
  case " $test_pkgs " in *" $p "*) test_src="$test_src $f";; *) main_src="$main_src $f";; esac
done
[ -z "$main_src" ] || javac -nowarn -encoding UTF-8 --release 11 -d "$T/classes" $main_src
[ -z "$test_src" ] || javac -nowarn -encoding UTF-8 --release 11 -d "$T/test-classes" $test_src

# Robolectric reads this from the test class path (binary resources mode).
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/openview.ap_
android_custom_package=$PKG
EOF
echo "android-prepare: $(echo "$pkgs" | tr ':' '\n' | grep -c .) R packages, resources -> $T/openview.ap_"

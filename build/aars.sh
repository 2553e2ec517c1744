#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class paths, and makes the resource apk
# and the R classes with Debian's aapt (run by maven-antrun-plugin in generate-sources).
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() packages=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for lib in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$lib" ] && (cd "$out" && jar xf "$lib")
    done
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
done
# Debian's aapt (v1) reads neither aapt2's <id name=".."/> nor android:lStar, nor the system
# colours of API 31 and up.
find "$T/aar-x" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/ android:lStar="[^"]*"//g' \
  -e 's/<attr name="android:lStar"[^>]*\/>/<attr name="android_lStar" format="float"\/>/g' \
  -e 's/@android:color\/system_[a-z0-9_]*/#FF808080/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

#!/bin/bash
# Run by the build (generate-sources). $1: the pom's excluded.sources list.
# 1. target/src: src/main/java and stubs/ together, less the listed files.
# 2. AARs: classes into target/classes, res into target/aar/<name>/res; then aapt makes R for the
#    app package, every library package and the other packages whose R the code imports.
set -e
rm -rf target/src target/aar target/generated-sources/r target/generated-sources/kapt* target/classes
mkdir -p target/src target/aar target/classes target/generated-sources/r
cp -r src/main/java/. target/src/; [ -d stubs ] && cp -r stubs/. target/src/
for f in $1; do rm -f "target/src/$f"; done
rm -f target/src/README.md target/src/databinding_gen.py
# 1b. The data binding classes of the layouts (stubs/databinding_gen.py stands in for the binding compiler).
python3 stubs/databinding_gen.py src/main/res "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)" com.veldaren.rocketl target/src
pkgs=(com.veldaren.rocketl com.dailymotion.android com.tenor.android.core mystickers.com.stickerlibrary); sdirs=()
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n; mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../aar/$n/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    grep -rl '<id name' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    grep -rl '<attr format="[^"]*" name="android:' "$d/res" | xargs -r sed -i 's|<attr format="[^"]*" name="android:|<attr name="android:|g'
    grep -rl '"@id/' "$d/res" --include='*.xml' | grep /layout | xargs -r sed -i 's|"@id/|"@+id/|g'
    grep -rl "android:lStar" "$d/res" | xargs -r sed -i "/<attr name=\"android:lStar\"\/>/d"
    sdirs+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${sdirs[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_

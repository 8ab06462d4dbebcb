#!/usr/bin/env bash
# Android build step, run by Maven (pom.xml) before Kotlin compiles: unpacks the AndroidX aars
# in target/aars, merges their classes into target/androidx-classes, and has Debian's aapt make
# every R class and target/resources.ap_ from the app's and the libraries' resources. Robolectric
# finds them through src/test/resources/com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
t=target; aar=$t/aar; classes=$t/androidx-classes; gen=$t/generated-sources/r
rm -rf $aar $classes $gen
mkdir -p $aar $classes $gen
for f in $t/aars/*.aar; do unzip -qo "$f" -d "$aar/$(basename "$f" .aar)"; done
for j in $t/aars/*.jar $aar/*/classes.jar $aar/*/libs/*.jar; do unzip -qo "$j" -d $classes -x META-INF/MANIFEST.MF; done
# Debian's aapt is aapt1: it lacks the <id> shorthand and the android:lStar attribute.
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' \
  $aar/*/res/values*/*.xml
res=(); packages=()
for d in $aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -m -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J $gen --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $classes $(find $gen -name R.java)

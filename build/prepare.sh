#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the Android libraries that
# the pom fetched into target/aar (classes onto the class path, res/ kept per library), links the
# app's res/ with theirs by Debian's aapt into R classes and the resource APK Robolectric reads,
# gathers the web assets, and builds the mesh node stand-in from stubs/.
set -euo pipefail
T=target
rm -rf "$T/res" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/classes/com/android/tools" "$T/res" "$T/generated-sources/r" "$T/native"

# unzip says 11 when a file to leave out is not there.
unz() { unzip -oq "$@" -x 'META-INF/MANIFEST.MF' '*module-info.class' -d "$T/classes" 2>/dev/null || [ $? -eq 11 ]; }
resdirs=() packages=()
for f in "$T"/aar/*.jar "$T"/aar/*.aar; do
  name=$(basename "$f")
  if [[ $f == *.jar ]]; then
    unz "$f"
    continue
  fi
  d="$T/res/${name%.aar}"
  unzip -oq "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar"
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name=".."/> tag in values; it reads the same as <item type="id" ../>.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    # Debian's framework-res is API 29: it can't link what a library keeps for API 30 and up.
    # nor android:lStar (API 31); R keeps its field as an alias of the library's own lStar below.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i '/<attr name="android:lStar"/d' {} +
    find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
    resdirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
packages+=(com.getcapacitor.android)
extra=$(IFS=:; echo "${packages[*]}")

mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
cp node_modules/@capacitor/android/capacitor/src/main/assets/native-bridge.js "$T/assets/"

# The first -S wins over the ones after it: the app's res/, then Capacitor's, then the libraries'.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res "${resdirs[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# org.daldabex.app.R is the project's own, in src/main/java, with the same ids (res/values/public.xml).
rm -f "$T/generated-sources/r/org/daldabex/app/R.java"
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(.*int ColorStateListItem_)lStar=([0-9]+);/&\n\1android_lStar=\2;/' {} +

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=org.daldabex.app
EOF

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/fips_node/fips_node.c \
  -o "$T/native/libdaldabex_fips_node.so"

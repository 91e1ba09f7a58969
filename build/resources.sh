#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go onto the classpath, their
# resources are made readable by aapt 1 (Android 10), and one aapt call makes R for the app and
# each library package, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pkgs=()
for f in "$t"/aar/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar-x/$n
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  case $n in monitor-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1; fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The first commit holds R for these two, with their own ids (src/main/res/values/public.xml).
  case $pkg in androidx.recyclerview|androidx.cardview|androidx.test*) ;; *) pkgs+=("$pkg") ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -E -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' "$d/res/values/values.xml"
    fi
    for l in "$d"/res/layout*/*.xml; do [ -f "$l" ] && sed -i 's/"@id\//"@+id\//g' "$l"; done
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenladex.client
PROPS

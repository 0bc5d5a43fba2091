#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the AARs that maven-dependency-plugin copied,
# links every resource with Debian's aapt2 against framework-res.apk (the app's res last, so it wins;
# res/values/public.xml keeps the ids of the committed R.java), compiles the libraries' R classes
# beside the AAR classes and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
out=$1
app=$PWD/src/main
fw=/usr/share/android-framework-res/framework-res.apk
stamp=$out/.stamp
newest=$(find "$app/res" "$app/assets" "$app/AndroidManifest.xml" "$out/aars" build/android.sh -newer "$stamp" 2>/dev/null | head -1 || true)
[ -f "$stamp" ] && [ -z "$newest" ] && exit 0
rm -rf "$out/aar" "$out/compiled" "$out/gen" "$out/aar-classes" "$out/test-config"
mkdir -p "$out/aar" "$out/compiled" "$out/gen" "$out/aar-classes" "$out/test-config/com/android/tools"
overlays=() packages=()
for f in "$out"/aars/*.aar; do
  name=$(basename "$f" .aar)
  d=$out/aar/$name
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out/aar-classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$out/compiled/$name.zip"
    overlays+=(-R "$out/compiled/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir "$app/res" -o "$out/compiled/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/resources.ap_" -I "$fw" --manifest "$app/AndroidManifest.xml" \
  "${overlays[@]}" -R "$out/compiled/app.zip" --auto-add-overlay -A "$app/assets" \
  --java "$out/gen" --extra-packages "$extra" --min-sdk-version 21 --target-sdk-version 34 --warn-manifest-validation
rm -f "$out/gen/com/ixravo/ticiqi/R.java"   # the committed R.java is the app's R
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$out/aar-classes" @"$out/r-sources.txt"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixravo.ticiqi
PROPS
touch "$stamp"

#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aars: puts each AAR's
# classes into target/classes, links the app's and the libraries' resources with Debian's aapt2
# into target/app.apk, compiles the R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/r-java"
mkdir -p "$T/aar" "$T/flat" "$T/r-java" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
overlays=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is the checked-in src/main/java/androidx/cardview/R.java.
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then
    packages+=("$pkg")
  fi
done

# The checked-in androidx.cardview R keeps its numeric ids: pin them in the linked table.
APP=com.valrivio.airtag.detector
awk -v app="$APP" '
  /static final class/ { type = $5 }
  type != "styleable" && /public static final int [A-Za-z_]+ = [0-9]+;/ {
    name = $5; id = $7; sub(";", "", id)
    if (type == "style") gsub("_", ".", name)
    printf "%s:%s/%s = 0x%08x\n", app, type, name, id
  }' src/main/java/androidx/cardview/R.java > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -A src/main/assets \
  "${overlays[@]}" -R "$T/flat/app.zip" --auto-add-overlay --stable-ids "$T/stable-ids.txt" \
  --extra-packages "$extra" --java "$T/r-java" -o "$T/app.apk"
find "$T/r-java" -name R.java > "$T/r-java/sources.txt"
javac --release 17 -nowarn -d "$T/classes" @"$T/r-java/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=$APP
EOF

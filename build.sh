#!/usr/bin/env bash
# Runs Maven (arguments as for mvn) after the two steps Maven can't take for an Android app:
# 1. AARs: a type handler lets Maven take an AAR as the jar beside it, and each AAR of the graph
#    gets its classes.jar put there;
# 2. Debian's aapt links the app's and the AARs' resources into target/aapt/app.apk and writes the
#    AARs' R classes; Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/aapt

rm -rf "$gen/res" "$gen/r" && mkdir -p "$gen/ext/META-INF/plexus" "$gen/res" target/robolectric/com/android/tools
cat > "$gen/ext/META-INF/plexus/components.xml" <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
  <role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
(cd "$gen/ext" && jar cf ../aar-type.jar META-INF)
plain=(mvn -B -Dmaven.repo.local="$repo")
mvn=("${plain[@]}" -Dmaven.ext.class.path="$PWD/$gen/aar-type.jar")

# 1. Maven names the jars it can't find; each of those is an AAR.
for attempt in 1 2 3 4; do
  if out=$("${mvn[@]}" -q dependency:list -DoutputAbsoluteArtifactFilename=true -DoutputFile="$gen/deps.txt" 2>&1); then break; fi
  missing=$(sed -n 's/.*Could not resolve dependencies for project [^ ]*//p' <<< "$out" \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u)
  [ -n "$missing" ] && [ "$attempt" -lt 4 ] || { echo "$out" >&2; exit 1; }
  for coord in $missing; do
    IFS=: read -r g a _ v <<< "$coord"
    dir=$repo/${g//.//}/$a/$v
    "${plain[@]}" -q dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
    unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar"
  done
done

# 2. The AARs' res/, made readable to Debian's aapt, linked with the app's own.
overlays=() packages=()
for jar in $(grep -oE '/\S+\.jar' "$gen/deps.txt"); do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] && unzip -Z1 "$aar" | grep '^res/' > /dev/null || continue
  dir=$gen/res/${#overlays[@]}
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir"
  packages+=("$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
  find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g; /<attr name="android:lStar"\/>/d' {} +
  overlays+=(-S "$dir/res")
done
mkdir -p "$gen/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/aapt/r -F target/aapt/app.apk
# The app's own R is the hand-written one; public.xml keeps the linked ids equal to it.
rm target/aapt/r/com/dalmetro/vediodownload/R.java
cat > target/robolectric/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/aapt/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalmetro.vediodownload
PROPS

exec "${mvn[@]}" "$@"

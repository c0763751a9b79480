#!/bin/bash
# Build steps that Maven has no plugin for: unpacking the AARs, and aapt (R.java and the resource
# package that Robolectric loads). Called by pom.xml: android-build.sh unpack|resources <build dir>.
set -euo pipefail
step=$1; B=$2; ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "$step" = unpack ]; then
    for scope in main test; do
        rm -rf "$B/aar-x/$scope"; mkdir -p "$B/aar-x/$scope"
        for aar in "$B/aar/$scope"/*.aar; do
            [ -e "$aar" ] || continue
            [ $scope = test ] && [ -e "$B/aar/main/$(basename "$aar")" ] && continue
            d="$B/aar-x/$scope/$(basename "$aar" .aar)"
            unzip -q -o "$aar" -d "$d"
            [ -d "$d/res" ] || continue
            # aapt v1 refuses three aapt2 idioms found in AAR resources
            find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
                -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|"@id/|"@+id/|g'
        done
    done
    exit 0
fi

# resources
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
for scope in main test; do
    rm -rf "$B/aar-classes/$scope"; mkdir -p "$B/aar-classes/$scope"
    for d in "$B/aar-x/$scope"/*/; do
        for jar in "$d"classes.jar "$d"libs/*.jar; do
            [ -e "$jar" ] || continue
            if [ $scope = test ]; then
                unzip -q -o "$jar" -x 'META-INF/*.kotlin_module' -d "$B/aar-classes/$scope"
            else
                unzip -q -o "$jar" -d "$B/aar-classes/$scope"
            fi
        done
    done
done
args=(-S "$ROOT/src/main/res")
[ -d "$ROOT/stubs/res" ] && args+=(-S "$ROOT/stubs/res")
pkgs="com.dradalio.mojoposlite:cn.pedant.SweetAlert"
for d in "$B/aar-x/main"/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m -J "$B/generated-sources/r" -M "$ROOT/src/main/AndroidManifest.xml" "${args[@]}" \
    --auto-add-overlay --extra-packages "$pkgs" -I "$FRAMEWORK" -F "$B/resources.ap_"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.dradalio.mojoposlite
END

#!/usr/bin/env bash
# Run by Maven in generate-sources. The androidx libraries come as AARs, which Maven puts on no
# class path: their classes are unpacked into target/classes (test-only ones into
# target/test-classes), and their res/ is linked with the app's by Debian's aapt, which writes R
# for the app and for each library package and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(-S src/main/res)
pkgs=()
for scope in runtime test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    IFS=: read -ra aars < "$T/aar-$scope.txt" || true
    for aar in "${aars[@]}"; do
        dir=$T/aar/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ $scope = test ] && continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt v1 rejects the <id name="x"/> shorthand
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=jp.dradania.ht.oswriter
PROPS

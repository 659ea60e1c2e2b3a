#!/usr/bin/env bash
# Unpacks the support library AARs and makes R (com.velmenix and each library package) with Debian's aapt.
# Run by Maven in generate-sources, from the project root.
set -e
t=target
rm -rf $t/aar/unpacked && mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
    for aar in $t/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        out=$t/classes; [ $scope = test ] && out=$t/test-classes
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
        if [ $scope = main ]; then
            [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
            pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_

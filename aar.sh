#!/usr/bin/env bash
# Run by Maven before compiling, with the AARs' class path: puts each AAR's classes on the class
# path, then links the app's resources with the AARs' into target/app.apk and writes the R classes.
set -e
rm -rf target/aar
mkdir -p target/aar target/classes target/generated-sources/r
res=() packages=
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # support-compat's attributes clash with androidx.core's, and ActivityCompat reads no resource
    [ -s "$dir/R.txt" ] && [ "$package" != android.support.compat ] || continue
    packages=$packages:$package
    [ -d "$dir/res" ] || continue
    # this aapt takes ids only as <item type="id"/>
    sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' "$dir/res/values/values.xml" 2>/dev/null || true
    res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J target/generated-sources/r -F target/app.apk

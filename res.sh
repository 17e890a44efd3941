#!/bin/sh
# Builds R and target/resources.ap_ with Debian's aapt from the app's resources and those of its
# AAR dependencies (their R classes hold the ids that androidx tags views with). Run by the pom.
set -e
cd target
rm -rf aar-res
packages=""
dirs=""
for a in aar/*.aar; do
    n=$(basename "$a" .aar)
    mkdir -p "aar-res/$n"
    (cd "aar-res/$n" && jar xf "../../$a" res AndroidManifest.xml)
    [ -d "aar-res/$n/res" ] || continue
    # this aapt knows <item type="id"> but not the shorter <id> tag, and its framework (older than
    # the AARs) lacks android:lStar, which only androidx.core's colour state lists read
    find "aar-res/$n/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    dirs="$dirs -S aar-res/$n/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$n/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $dirs \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J generated-sources/r -F resources.ap_

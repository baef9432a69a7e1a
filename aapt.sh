#!/bin/sh
# Unpacks the AAR dependencies, then packs the app's resources with theirs and writes R for each package.
set -e
T=target
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes
S="-S src/main/res"; P=""
for f in $T/aar/*.aar; do
  n=$(basename $f .aar); d=$T/aar-x/$n; mkdir -p $d; (cd $d && jar xf ../../../$f)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf ../aar-x/$n/classes.jar)
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages "${P#:}:com.google.android.material"

#!/bin/sh
# Does for pom.xml what Maven can't: fetches Capacitor's Android runtime from npm, puts the
# AARs' classes on the class path, and links every resource with Debian's aapt into
# target/res.apk, with the R classes of the libraries in target/gen. Run by Maven.
set -e
# The AARs, each fetched without its pom, since Maven can't mediate Google's exact version ranges.
AARS="\
    androidx.activity:activity:1.9.2 \
    androidx.annotation:annotation-experimental:1.4.1 \
    androidx.appcompat:appcompat:1.7.0 \
    androidx.appcompat:appcompat-resources:1.7.0 \
    androidx.arch.core:core-runtime:2.2.0 \
    androidx.coordinatorlayout:coordinatorlayout:1.2.0 \
    androidx.core:core:1.15.0 \
    androidx.core:core-ktx:1.13.0 \
    androidx.cursoradapter:cursoradapter:1.0.0 \
    androidx.customview:customview:1.1.0 \
    androidx.drawerlayout:drawerlayout:1.0.0 \
    androidx.emoji2:emoji2:1.3.0 \
    androidx.emoji2:emoji2-views-helper:1.3.0 \
    androidx.fragment:fragment:1.8.4 \
    androidx.interpolator:interpolator:1.0.0 \
    androidx.lifecycle:lifecycle-livedata:2.6.2 \
    androidx.lifecycle:lifecycle-livedata-core:2.6.2 \
    androidx.lifecycle:lifecycle-process:2.6.2 \
    androidx.lifecycle:lifecycle-runtime:2.6.2 \
    androidx.lifecycle:lifecycle-viewmodel:2.6.2 \
    androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 \
    androidx.loader:loader:1.0.0 \
    androidx.profileinstaller:profileinstaller:1.3.1 \
    androidx.savedstate:savedstate:1.2.1 \
    androidx.startup:startup-runtime:1.1.1 \
    androidx.tracing:tracing:1.2.0 \
    androidx.vectordrawable:vectordrawable:1.1.0 \
    androidx.vectordrawable:vectordrawable-animated:1.1.0 \
    androidx.versionedparcelable:versionedparcelable:1.1.1 \
    androidx.viewpager:viewpager:1.0.0 \
    androidx.webkit:webkit:1.12.1 \
    org.apache.cordova:framework:10.1.1 \
    com.google.android.play:app-update:2.1.0 \
    com.google.android.play:core-common:2.0.3 \
    com.google.android.gms:play-services-basement:18.1.0 \
    com.google.android.gms:play-services-tasks:18.0.2 \
    androidx.test:monitor:1.7.2"
mkdir -p target/aar
for coords in $AARS; do
    v=${coords##*:}; a=${coords%:*}; a=${a#*:}
    [ -f target/aar/$a-$v.aar ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=$coords:aar -DoutputDirectory=target/aar
done
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci --no-audit --no-fund
rm -rf target/aar-x target/gen target/assets
mkdir -p target/classes target/gen target/assets target/aar-x
res="-S src/main/res -S $CAP/res"
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
    d=target/aar-x/$(basename $aar .aar)
    unzip -q -o $aar -d $d
    [ ! -f $d/classes.jar ] || unzip -q -o $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    # aapt1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find $d/res -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/"android:lStar"/d' {} +
    res="$res -S $d/res"
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r src/main/assets/. $CAP/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res -A target/assets \
    -J target/gen -F target/res.apk --extra-packages $pkgs
# The android:lStar entry taken out above, put back where aapt would have sorted it
# (after android:alpha), since androidx.core's compiled code reads its index.
perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
    s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4;
        public static final int ColorStateListItem_android_lStar = 2;/' $(find target/gen -name R.java)
# The app compiles its hand-written R.java: each id there must be the one aapt gave.
ids() {
    perl -ne '$c = $1 if /class (\w+)/;
        if (/int (\w+) ?= ?(\w+);/) { ($n, $v) = ($1, $2); print "$c.$n=", ($v =~ /^0x/ ? hex $v : $v), "\n" }' $1
}
ids target/gen/cc/airpos/app/R.java > target/ids.txt
if ids src/main/java/cc/airpos/app/R.java | grep -vxFf target/ids.txt; then
    echo "build.sh: these ids of R.java differ from aapt's; pin them in res/values/public.xml" >&2
    exit 1
fi
rm target/gen/cc/airpos/app/R.java

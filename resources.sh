#!/bin/sh
# Run by mvn: unpacks the AARs; builds target/app.apk and R classes with Debian's aapt.
set -e
mvn -q dependency:copy-dependencies -DincludeTypes=aar
cd target/dependency
for aar in *.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
for jar in */classes.jar; do unzip -qo "$jar" -d ../classes; done
# aapt v10 can't read <id name=…/> nor android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' */res/values/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | paste -sd:)
cd ../..
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S src/main/res \
    $(printf -- '-S %s ' target/dependency/*/res) -F target/app.apk -m -J target --custom-package androidx.core --extra-packages "$packages"
javac --release 17 -d target/classes $(find target/androidx -name R.java)

#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AndroidX, Cordova and Play services libraries that
# Maven copied to target/deps onto the class path, then links the app's, Capacitor's and the
# libraries' resources with Debian's aapt into target/app.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
libraries=()
packages=com.getcapacitor.android
for file in $t/deps/*; do
  name=$(basename "$file")
  case "$name" in
    *.jar) unzip -qo "$file" -d $t/classes ;;
    *.aar)
      dir=$t/aar/${name%.aar}
      unzip -qo "$file" -d "$dir"
      # androidx.test's monitor is only for Robolectric, so it goes to the test classes.
      classes=$t/classes
      [[ $name == monitor-* ]] && classes=$t/test-classes
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
      if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        libraries+=(-S "$dir/res")
      fi ;;
  esac
done
cp -r $capacitor/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $capacitor/res \
  "${libraries[@]}" -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/app.ap_
rm -f $t/classes/module-info.class
# The committed R.java is the app's R.
rm $t/generated-sources/r/com/belleno/internal/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.belleno.internal
PROPERTIES

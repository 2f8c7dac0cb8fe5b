# Packs the app's, Capacitor's and the AARs' resources into one table with Debian's aapt, writes the
# libraries' R classes, puts the AARs' classes on the class path and tells Robolectric where it all is.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for f in aar/*.aar; do
  d=${f%.aar}
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  grep -rl '<id name' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g'
  res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p gen classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen
rm gen/com/quamera/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.apk" "$PWD/$cap/assets" > classes/com/android/tools/test_config.properties

#!/bin/bash
# Called by Maven (generate-sources), after maven-dependency-plugin copied the AARs to target/aars.
# Puts each AAR's classes.jar into target/classes, compiles app + AAR resources with aapt into
# target/resources.ap_, writes R.java for the app and each AAR package whose classes use its R,
# and the test_config.properties through which Robolectric finds the manifest and resource apk.
set -euo pipefail
T=$PWD/target; res=(-S src/main/res); pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aars/$(basename $aar .aar); rm -rf $d; unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then  # aapt1 fixes: <id> tag, forward @id refs, format= on android: attrs
    find $d/res -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#"@id/#"@+id/#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
    res+=(-S $d/res)
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)  # R.java only where classes use p.R
  [ "$(unzip -p $d/classes.jar | grep -ac "${p//.//}/R\\$")" != 0 ] && pkgs+=($p)
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.dalnetia.carrier.webrtc.demo.apprtc\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties

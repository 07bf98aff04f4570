# Brings in androidx for the build: Maven's own resolution of it fails here, so androidx.txt lists the
# archives flat and they are copied once to target/androidx. Their classes go to target/classes, and
# Debian's aapt builds their resources with the app's into the library R classes and the resource table
# that Robolectric reads (test_config.properties).
set -e
cd "$(dirname "$0")"
T=$PWD/target
if [ ! -d $T/androidx ]; then
  xargs -P2 -I@ mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=@ \
    -DoutputDirectory=$T/fetched -Dmdep.prependGroupId=true -Dmdep.stripVersion=true < androidx.txt
  mv $T/fetched $T/androidx
fi
res=() pkgs=()
for f in $T/androidx/*.jar; do unzip -qo $f -d $T/classes; done
for f in $T/androidx/*.aar; do
  d=${f%.aar}
  rm -rf $d && unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    # aapt1 knows neither <id> nor android:lStar (API 31)
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $d/res)
  fi
done
rm -rf $T/gen && mkdir -p $T/gen $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -J $T/gen -F $T/bleh.ap_
rm $T/gen/ovh/sad/bleh/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/bleh.ap_ \
  > $T/classes/com/android/tools/test_config.properties

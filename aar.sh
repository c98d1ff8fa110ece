#!/bin/bash
# Run by Maven (antrun) with the paths of all AAR dependencies. Maven puts no AAR on a class path, so:
# their classes go to target/classes; their res are linked by aapt2 with the app's into target/res.apk
# (read by Robolectric, see test_config.properties); R.java for the app and each library is compiled.
set -e
t=$PWD/target
rm -rf $t/aar $t/r
mkdir -p $t/classes $t/aar $t/r
R= P=
for a; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $d/res.zip && R="$R -R $d/res.zip"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -s $d/R.txt ] && [ ! -f src/main/java/${p//.//}/R.java ] && P=$P:$p  # not if the project ships that R
done
aapt2 compile --dir src/main/res -o $t/aar/app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets $R -R $t/aar/app.zip --extra-packages ${P#:} --java $t/r -o $t/res.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)

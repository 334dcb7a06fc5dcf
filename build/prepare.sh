# Lays out what the build compiles and makes R: run by Maven in the initialize phase (pom.xml).
# $2: the build folder (target).
# $1: the packages to compile, folders under src/main/java; a trailing /** takes their sub-folders too.
# The R$*.java files (the same classes as the generated R's) and pieces such as A.2.java stay out.
set -e
t=${2:-target}; mkdir -p $t/classes $t/generated-sources/r $t/test-classes
# The tests of those packages (src/test/java, same folders) are laid out beside them in $t/test-src.
rm -rf $t/src $t/test-src; mkdir -p $t/src $t/test-src
for p in $1; do
  case $p in */\*\*) d=${p%/\*\*}; depth=();; *) d=$p; depth=(-maxdepth 1);; esac
  for s in main:src test:test-src; do
    [ -d src/${s%:*}/java/$d ] || continue
    find src/${s%:*}/java/$d "${depth[@]}" -type f \( -name '*.java' -o -name '*.kt' \) ! -name 'R$*' ! -name '*.[0-9].*' | while read -r f; do
      o=$t/${s#*:}/${f#src/${s%:*}/java/}; mkdir -p "$(dirname "$o")"; ln -sf "$PWD/$f" "$o"
    done
  done
done
pk=""; rs=""
for a in $t/aar/*.aar; do d=$t/aar/$(basename $a .aar); mkdir -p $d; (cd $d && unzip -qo ../$(basename $a));
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo $d/classes.jar -x 'META-INF/*'; unzip -qo $d/classes.jar 'META-INF/*.kotlin_module' 2>/dev/null || true)
  [ -d $d/res ] || continue
  for f in $(grep -rl "<id \|android:lStar" $d/res); do sed -i -E "s#<id name=\"([^\"]+)\"\s*/>#<item type=\"id\" name=\"\1\"/>#g; /<attr name=\"android:lStar\"\s*\/>/d; s/ android:lStar=\"[^\"]*\"//g" $f; done
  rs="$rs -S $d/res"; pk="$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
# the packages of this project that use R
for p in com.braviria games.my.mrgs.advertising games.my.mrgs.authentication games.my.mrgs.gc games.my.mrgs.gdpr games.my.mrgs.showcase games.my.mrgs.support; do pk="$pk:$p"; done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $rs --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk $([ -d src/main/assets ] && echo -A src/main/assets) -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=games.my.mrgs\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

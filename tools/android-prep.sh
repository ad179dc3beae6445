#!/usr/bin/env bash
# Run by Maven (pom.xml, antrun, generate-sources): clears the staged sources, unpacks the AndroidX AARs that
# dependency:copy-dependencies left in target/aars (main ones into target/classes, test ones into
# target/test-classes), builds the library R classes and target/resources.ap_ with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the app's manifest, resources and assets.
# Arguments: the local Maven repository, the android-all version (unused by aapt, which cannot read that jar).
set -euo pipefail
base=$(pwd)
t="$base/target"
rm -rf "$t/staged-src" "$t/aar-res" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/aapt"

pkgs=()
res_args=()
lstar=
unpack() { # aar, classes dir
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp="$t/aar-res/$name"
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out"
  if [ "$out" = "$t/classes" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    # Debian's aapt (Android 10) reads neither <id name=…/> nor the API 31 attribute android:lStar.
    grep -rl '<id name=' "$tmp/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    grep -rl 'android:lStar' "$tmp/res" | xargs -r sed -i 's/android:lStar/android_lStar/g' || true
    if [ -z "$lstar" ] && grep -rq 'android_lStar' "$tmp/res"; then
      lstar=1
      mkdir -p "$tmp/res/values"
      printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$tmp/res/values/lstar_attr.xml"
    fi
    res_args+=(-S "$tmp/res")
    local p
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
    case "$p" in ""|com.obrirel.mobilestudiotest|androidx.viewpager) ;; *) pkgs+=("$p") ;; esac
  fi
}
for a in "$t"/aars/main/*.aar; do [ -e "$a" ] && unpack "$a" "$t/classes"; done
for a in "$t"/aars/test/*.aar; do [ -e "$a" ] && unpack "$a" "$t/test-classes"; done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" --custom-package "${pkgs[0]}" \
  ${extra:+--extra-packages "$extra"}

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obrirel.mobilestudiotest
PROPS

#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class path, has Debian's aapt
# generate ru.alleno.mdm.R and target/resources.ap_, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
res_args=()
for aar in "$T"/aars/*.aar "$T"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  case "$aar" in */test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" "$out"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages android.support.compat:android.support.constraint \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.alleno.mdm
PROPS

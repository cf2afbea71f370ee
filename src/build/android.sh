#!/usr/bin/env bash
# What Maven can't do for an Android app, run by pom.xml from the project folder:
# unpacks the AARs that the dependency plugin copied to target/aars (classes into target/classes),
# links the manifest, the AARs' resources and src/main/assets with Debian's aapt into the resource
# package and R sources that Robolectric and the compiler read, and builds the engine stand-in.
# Argument: the JDK's java.home (for the JNI headers).
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar" "$t/classes" "$t/r" "$t/native" "$t/test-classes/com/android/tools"

res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt reads <item type="id"/> only, not the <id/> short form.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  --custom-package org.quatetra.rsdkv5 \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A src/main/assets -J "$t/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.quatetra.rsdkv5
EOF

gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" \
  -o "$t/native/libRSDKv5.so" stubs/engine.c

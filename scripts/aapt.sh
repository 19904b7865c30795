#!/usr/bin/env bash
# Unpacks every AAR (classes onto the class path, res for aapt), then lets aapt make R and the resources apk.
# Called by the Maven build: scripts/aapt.sh BUILD_DIR FRAMEWORK_RES_APK
set -e
B="$1"; FW="$2"
mkdir -p "$B/classes" "$B/generated-sources/r"
for f in "$B"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$B/aars/$n"
  if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$B/classes" -x "META-INF/*" || [ $? = 11 ]; fi
done
A="$B/aars"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$A/com.android.support.appcompat-v7/res" -S "$A/com.android.support.support-compat/res" \
  -S "$A/com.android.support.support-media-compat/res" -S "$A/com.android.support.recyclerview-v7/res" \
  -S "$A/com.android.support.coordinatorlayout/res" -S "$A/com.yanzhenjie.permission/res" \
  -I "$FW" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout:com.yanzhenjie.permission \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that Maven copied, puts the classes of
# each on the class path, and compiles the app's resources with aapt into R.java and an apk.
# Arguments: AAR folder, R.java folder, resource apk, framework-res.apk, main and test classes.
set -euo pipefail
aars=$1 gen=$2 apk=$3 framework=$4 classes=$5 test_classes=$6

unpack() { # folder of AARs, classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$2"
    fi
  done
}

unpack "$aars/main" "$classes"
unpack "$aars/test" "$test_classes"

mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$aars/main/appcompat-v7/res" \
  -I "$framework" -J "$gen" -F "$apk"

#!/usr/bin/env bash
# The Android build's part that Maven lacks, run by pom.xml before compiling: unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes where an APK would bundle them (the test
# AARs that Robolectric brings onto the test class path), and runs Debian's aapt once over the app's
# res and each AAR's res, for R (the app's, the common library's and each AAR's package) and the
# resources.ap_ that Robolectric loads. It also turns src/main/aidl into Java with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/android
mkdir -p aar-x classes test-classes generated-sources/android
# Declares what the .aidl files use from outside them: Bundle, and the hand-written IAidlCallback.
printf 'parcelable android.os.Bundle;\ninterface cn.renleno.common.ipc.IAidlCallback;\n' > aidl-declarations
for aidl in $(find ../src/main/aidl -name '*.aidl'); do
    aidl -p aidl-declarations -I../src/main/aidl -o generated-sources/android "$aidl"
done
res=(-S ../src/main/res)
packages=cn.renleno.www.common
for aar in $(cd aar && find . -name '*.aar' | sort); do
    dir=aar-x/$(echo "${aar#./}" | tr / _)
    unzip -qo "aar/$aar" -d "$dir"
    case "$aar" in
        ./androidx/test/*) out=test-classes ;;
        *) out=classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out"
    fi
    if [ -d "$dir/res" ] && [ "$out" = classes ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --no-crunch --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$packages" -J generated-sources/android -F resources.ap_

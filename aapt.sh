#!/bin/bash
# Unpacks the aar dependencies (classes into the build's classes) and makes R
# and the resource apk with Debian's aapt, then tells Robolectric where they are.
# Called by the build: aapt.sh AAR_DIR R_DIR RES_APK CLASSES TEST_CLASSES
set -e
aars=$1 rdir=$2 apk=$3 classes=$4 testclasses=$5
top=$(cd "$(dirname "$0")" && pwd)
res=() pkgs=()
for aar in "$aars"/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	case $(basename "$dir") in
	monitor*|espresso*) # Robolectric's test aars (InstrumentationRegistry): for the tests only
		mkdir -p "$testclasses" && unzip -qo "$dir/classes.jar" -d "$testclasses" -x 'META-INF/*'
		continue ;;
	esac
	mkdir -p "$classes"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
	-S "$top/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk"
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<END
android_resource_apk=$apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.galnonor.main
END

#!/bin/sh
# Unpacks the AARs that copy-dependencies put in target/aar/<scope> into the class folders,
# then has aapt make R and target/resources.ap_ from the app's and the AARs' resources.
set -eu
T=$(pwd)/target
res= pkgs=
for scope in compile test; do
	out=$T/classes; [ $scope = test ] && out=$T/test-classes
	mkdir -p "$out"
	for aar in "$T"/aar/$scope/*.aar; do
		[ -f "$aar" ] || continue
		d=$T/aar/x/$(basename "$aar" .aar)
		rm -rf "$d"; mkdir -p "$d"
		(cd "$d" && jar xf "$aar")
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ ! -f "$j" ] || (cd "$out" && jar xf "$j")
		done
		[ $scope = compile ] || continue
		[ ! -d "$d/res" ] || res="$res -S $d/res"
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
		pkgs=$pkgs${pkgs:+:}$p
	done
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
	-S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalnera.sudoku\n' \
	"$(pwd)/src/main/AndroidManifest.xml" "$T/resources.ap_" >"$T/test-classes/com/android/tools/test_config.properties"

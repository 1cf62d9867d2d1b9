#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here; run by exec-maven-plugin (generate-sources).
#  1. unzip each AAR that maven-dependency-plugin copied to target/aars; its classes.jar and libs/*.jar
#     go into target/classes (compile and test class paths);
#  2. aapt (Debian's): the resource package target/resources.ap_ that Robolectric reads
#     (test_config.properties) and R classes: the app's and com.leanplum.fcm's R.java into
#     target/generated-sources/r, the R of each AAR package whose R the AAR code uses compiled here into
#     target/classes (one javac run when resources change; they are large);
#  3. gcc: the native stand-in stubs/main.c into target/native/libmain.so, also put into the resource
#     package under lib/<abi>/ (ReLinker's fallback when a second Robolectric sandbox loads it again).
# Usage: android-build.sh <target dir> <java home> <app package>
set -euo pipefail

target=$1
java_home=$2
app_package=$3
framework=/usr/share/android-framework-res/framework-res.apk
abis="armeabi-v7a arm64-v8a x86 x86_64"

for tool in aapt unzip gcc; do
	command -v "$tool" >/dev/null || { echo "android-build: $tool is missing (see .ci/run)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-build: $framework is missing (android-framework-res)" >&2; exit 1; }
[ -f src/main/AndroidManifest.xml ] || { echo "android-build: src/main/AndroidManifest.xml is missing" >&2; exit 1; }

# 1. AARs
mkdir -p "$target/aar" "$target/classes"
stamp="$target/classes/.aar-classes"
rpackages="$target/aar/.r-packages"
for aar in "$target"/aars/*.aar; do
	dir="$target/aar/$(basename "$aar" .aar)"
	if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ ! -f "$stamp" ]; then
		rm -rf "$dir" "$rpackages"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
		done
		if [ -d "$dir/res" ]; then
			# Debian's aapt is Android 10's: it rejects <id name=.../> items, and its framework has no android:lStar
			{ grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | while read -r f; do
				sed -i -E 's#<id name=("[^"]*")[^/]*/>#<item type="id" name=\1/>#g; s#<attr name="android:lStar"/>##g; s# android:lStar="[^"]*"##g' "$f"
			done
		fi
		touch "$dir/.done"
	fi
done
touch "$stamp"
# The packages whose R class the AAR code refers to
if [ ! -f "$rpackages" ]; then
	for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -p "$jar" '*.class' | { grep -aoE '[a-z][A-Za-z0-9_/]*/R\$[a-z]+' || true; }; fi
	done | sed 's#/R\$.*##; s#/#.#g' | sort -u > "$rpackages.tmp"
	mv "$rpackages.tmp" "$rpackages"
fi

# 2. the resource package and R
tmp=$(mktemp -d "$target/android-build.XXXXXX")
trap 'rm -rf "$tmp"' EXIT
res=(-S src/main/res)
extra=com.leanplum.fcm
for dir in "$target"/aar/*/; do
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
	if [ -s "$dir/R.txt" ]; then
		package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
		if grep -qxF "$package" "$rpackages"; then extra="$extra:$package"; fi
	fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
mkdir -p "$tmp/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
	-I "$framework" --custom-package "$app_package" --extra-packages "$extra" \
	-J "$tmp/r" -F "$tmp/resources.ap_"

# 3. the native stand-in
if [ -f stubs/main.c ]; then
	mkdir -p "$target/native"
	if [ ! -f "$target/native/libmain.so" ] || [ stubs/main.c -nt "$target/native/libmain.so" ]; then
		gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
			-o "$target/native/libmain.so.tmp" stubs/main.c
		mv "$target/native/libmain.so.tmp" "$target/native/libmain.so"
	fi
	for abi in $abis; do
		mkdir -p "$tmp/lib/$abi"
		cp "$target/native/libmain.so" "$tmp/lib/$abi/"
	done
	(cd "$tmp" && aapt add resources.ap_ lib/*/libmain.so >/dev/null)
else
	echo "android-build: WARNING stubs/main.c is missing; no libmain.so" >&2
fi

# Replace the outputs only when they changed (a build may be reading them)
mv "$tmp/resources.ap_" "$target/resources.ap_"
# The app's R and com.leanplum.fcm.R (both used by the app code) are compiled with the app
mkdir -p "$tmp/app"
for package in "$app_package" com.leanplum.fcm; do
	mkdir -p "$tmp/app/${package//.//}"
	mv "$tmp/r/${package//.//}/R.java" "$tmp/app/${package//.//}/R.java"
done
if ! diff -rq "$tmp/app" "$target/generated-sources/r" >/dev/null 2>&1; then
	rm -rf "$target/generated-sources/r"
	mkdir -p "$target/generated-sources"
	mv "$tmp/app" "$target/generated-sources/r"
fi
# The other R classes, used only by the AAR code
missing=0
for r in $(cd "$tmp/r" && find . -name R.java); do
	if [ ! -f "$target/classes/${r%.java}.class" ]; then missing=1; fi
done
if [ $missing = 1 ] || ! diff -rq "$tmp/r" "$target/aar/r-sources" >/dev/null 2>&1; then
	"$java_home/bin/javac" -nowarn -encoding UTF-8 -d "$target/classes" $(find "$tmp/r" -name R.java)
	rm -rf "$target/aar/r-sources"
	mv "$tmp/r" "$target/aar/r-sources"
fi

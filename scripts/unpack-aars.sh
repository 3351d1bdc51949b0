#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths (main ones in target/classes, test ones in target/test-classes) and runs aapt over
# the app's resources and theirs: R.java for the app and each library, and target/resources.apk
# for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

resources=()
packages=()
for scope in main test; do
	classes="$target/classes"
	[ "$scope" = test ] && classes="$target/test-classes"
	for aar in "$PWD/$target/aars/$scope"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$PWD/$target/aar/$(basename "$aar" .aar)"
		mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
		[ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
		if [ "$scope" = main ]; then
			[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resources+=(-S "$dir/res")
			if [ -s "$dir/R.txt" ]; then
				packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
			fi
		fi
	done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.apk"

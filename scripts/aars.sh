#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that maven-dependency-plugin copied to target/aars,
# puts their classes where javac and surefire see them, and makes R and target/resources.ap_
# with Debian's aapt (the app's resources plus every library's).
set -euo pipefail
target="$1"
aars="$target/aars"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1 = folder of .aar files, $2 = where their classes go
    local aar dir jar
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x "META-INF/*" || [ $? -eq 11 ]; fi
        done
    done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

# The viewpagerindicator apklib: sources and res (its bundled support jar is left out).
apklib=$(ls "$aars"/main/*.apklib 2>/dev/null | head -n 1 || true)
if [ -n "$apklib" ] && [ ! -d "$aars/viewpagerindicator" ]; then
    mkdir -p "$aars/viewpagerindicator"
    unzip -qo "$apklib" -d "$aars/viewpagerindicator" -x 'libs/*'
    # Newer SDKs give LinearLayout a protected method of the same name, which a private one can't hide.
    sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
        "$aars/viewpagerindicator/src/com/viewpagerindicator/IcsLinearLayout.java"
fi

res_args=() packages=()
for dir in "$aars"/main/*/ "$aars/viewpagerindicator/"; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

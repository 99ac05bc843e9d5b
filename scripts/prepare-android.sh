#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and has aapt make R and the resources package.
# Run by Maven in generate-sources, from the project's root; $1 is the framework-res.apk for aapt's -I.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=() packages=()
for scope in compile test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    work=$target/aar-res/$name
    mkdir -p "$work"
    unzip -qo "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: a jar with no META-INF
    done
    [ "$scope" = compile ] || continue
    [ -d "$work/res" ] && res_args+=(-S "$work/res")
    if [ -s "$work/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

#!/bin/bash
# Makes R.java for the app and for every library with resources (ids shared, as an old-style
# library build does) and the resource package that Robolectric loads.
# Arguments: <src/main> <aars module target> <gen dir> <resources.ap_>
set -e
main="$1"; aars="$2"; gen="$3"; apk="$4"
mkdir -p "$gen"
res=(-S "$main/res")
for dir in "$aars"/res/*; do res+=(-S "$dir"); done
packages=$(grep -v '^com.norredor.haven$' "$aars/packages" | sort -u | paste -sd: -)
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
# The tests' assets go into the package too: Robolectric, its only reader, takes assets from it.
[ -d "$main/../test/assets" ] && assets+=(-A "$main/../test/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J "$gen" \
  -M "$main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"

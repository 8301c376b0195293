#!/bin/bash
# Unpacks every AAR in $1/aar: all classes.jar (and libs/*.jar) merged into $1/aars.jar, each
# library's res/ into $1/res/<name>, and the packages that need an R class into $1/packages.
set -e
out="$1"
# Up to date when no AAR is newer than the jar: builds running side by side then leave it alone.
if [ -f "$out/aars.jar" ] && [ -z "$(find "$out/aar" -newer "$out/aars.jar" -name '*.aar')" ]; then exit 0; fi
rm -rf "$out/classes" "$out/res" "$out/tmp"
mkdir -p "$out/classes" "$out/res"
: > "$out/packages"
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$out/tmp"; mkdir -p "$out/tmp"
  unzip -q -o "$aar" -d "$out/tmp"
  for jar in "$out/tmp/classes.jar" "$out"/tmp/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$out/tmp/res" ] && [ -n "$(ls -A "$out/tmp/res")" ]; then
    # Translations are left out; the short <id> form is spelled as aapt reads it, and
    # android:lStar (API 31), which the framework resources here lack, is left out.
    mkdir -p "$out/res/$name"
    for dir in "$out"/tmp/res/*; do
      case "$(basename "$dir")" in values-[a-z][a-z]*|values-b+*) ;; *) cp -r "$dir" "$out/res/$name/" ;; esac
    done
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' "$out"/res/$name/values*/*.xml 2>/dev/null || true
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/tmp/AndroidManifest.xml" | head -1 >> "$out/packages"
  fi
done
rm -rf "$out/tmp"
rm -rf "$out"/classes/META-INF/*.SF "$out"/classes/META-INF/*.RSA "$out"/classes/META-INF/*.DSA
(cd "$out/classes" && jar cf "$out/aars.jar.part" .)
mv "$out/aars.jar.part" "$out/aars.jar"

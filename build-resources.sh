#!/usr/bin/env bash
# Unpacks the AARs onto the class path (Maven puts none there) and links the resources with
# Debian's aapt2 against its framework-res. Committed R fields keep their values through
# --stable-ids, read from the committed R.java files; those R classes are not generated again.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
libs=()
pkgs=()
for aar in $(tr ':' '\n' < $T/test-aars.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes
  tr ':' '\n' < $T/main-aars.txt | grep -qxF "$aar" || out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  if [ $out = $T/classes ] && [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.zip"
    libs+=("$d.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/app.zip
for f in com/draterel androidx/recyclerview androidx/coordinatorlayout; do
  awk '/static final class/ { t = $5 }
       /public static int [A-Za-z0-9_]+ = [0-9]+;/ && t != "styleable" {
         n = $4; v = $6; sub(";", "", v); if (t == "style") gsub("_", ".", n)
         printf "com.draterel:%s/%s = 0x%08x\n", t, n, v }' src/main/java/$f/R.java
done > $T/ids.txt
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --auto-add-overlay --non-final-ids --stable-ids $T/ids.txt \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o $T/resources.ap_ "${libs[@]}" -R $T/app.zip
rm -f $T/generated-sources/r/{com/draterel,androidx/recyclerview,androidx/coordinatorlayout}/R.java

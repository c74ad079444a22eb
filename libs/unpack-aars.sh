#!/usr/bin/env bash
# Unpacks each AAR under aars/ into aar/<name>/ and merges its classes into classes/.
set -euo pipefail
mkdir -p aar classes
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  [ aar/$n/.done -nt "$f" ] && continue
  rm -rf "aar/$n" && mkdir -p "aar/$n"
  unzip -qo "$f" -d "aar/$n"
  for j in aar/$n/classes.jar aar/$n/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d classes
  done
  touch "aar/$n/.done"
done

#!/bin/bash
# Copies the app's sources (src/main/java) to target/main-src, the folder that kotlinc and javac read,
# leaving out the files named in tools/out-of-build.txt (files that don't build yet; the list only
# shrinks), and fills BuildConfig's hosts with the build's values (args: VELSAREL_API RIDE_API RATES_API).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/main-src
mkdir -p $out
list=$(mktemp)
grep -v '^\s*#' tools/out-of-build.txt | sed '/^\s*$/d' > "$list" || true
# drop stale copies, then copy what changed
( cd src/main/java && find . -type f ) | sort > "$list.all"
( cd $out && find . -type f ) | sort > "$list.have"
while read -r f; do
  n=${f#./}; b=$(basename "$n")
  if ! grep -qx "./$n" "$list.all" || grep -qxF "$b" "$list"; then rm -f "$out/$n"; fi
done < "$list.have"
while read -r f; do
  n=${f#./}; b=$(basename "$n")
  grep -qxF "$b" "$list" && continue
  if [ ! -f "$out/$n" ] || ! cmp -s "src/main/java/$n" "$out/$n"; then
    mkdir -p "$out/$(dirname "$n")"; cp -p "src/main/java/$n" "$out/$n"
  fi
done < "$list.all"
bc=$(find $out -name BuildConfig.java)
if [ -n "$bc" ]; then
  sed -i -E "s#(VELSAREL_API = )\"[^\"]*\"#\1\"${1:-}\"#; s#(RIDE_API = )\"[^\"]*\"#\1\"${2:-}\"#; s#(RATES_API = )\"[^\"]*\"#\1\"${3:-}\"#" "$bc"
fi
echo "sources: $(find $out -type f | wc -l) files in the build, $(wc -l < "$list") left out (tools/out-of-build.txt)"
rm -f "$list" "$list.all" "$list.have"

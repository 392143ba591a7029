#!/usr/bin/env bash
# Unpacks each aar, then runs aapt once over the app's resources and every aar's: writes R for
# the app and each aar package, and the resource package that Robolectric reads.
# Usage: aapt.sh <aar files> <unpacked aars> <R output dir> <resource package>
set -e
files=$1 aars=$2 gen=$3 out=$4
cd "$(dirname "$0")/.."
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen"
args=() pkgs=()
for f in "$files"/*.aar; do
  dir="$aars/$(basename "$f" .aar)"
  python3 -m zipfile -e "$f" "$dir"
  [ -d "$dir/res" ] || continue
  # aapt v1 refuses <id name="x"/> in values files
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# the app's assets, and the word level database made from its SQL text
assets=$(dirname "$out")/assets
rm -rf "$assets"; mkdir -p "$assets"
cp -r src/main/assets/. "$assets/"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1], encoding="utf-8").read()); db.commit()' \
  src/main/db/RenberioWord.sql "$assets/RenberioWord.sqlite"
# the stand-in server's quiz databases, made from its SQL text: the tables (stubs/server/data/quiz-tables.sql),
# then stubs/server/data/books/<bid>.sql -> target/stubserver/<bid>-02-01.sqlite (stubs/server/data/README.md)
quiz=$(dirname "$out")/stubserver
rm -rf "$quiz"; mkdir -p "$quiz"
for f in stubs/server/data/books/*.sql; do
  [ -e "$f" ] || continue
  python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[1]); [db.executescript(open(f, encoding="utf-8").read()) for f in sys.argv[2:]]; db.commit()' \
    "$quiz/$(basename "$f" .sql)-02-01.sqlite" stubs/server/data/quiz-tables.sql "$f"
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A "$assets" --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"

#!/usr/bin/env bash
# android-res.sh - plain-Maven stand-in for the parts of AGP a Robolectric test run needs.
#
# Called by exec-maven-plugin in the `initialize` phase, after maven-dependency-plugin
# has copied the AAR artifacts to <build>/aars/main (compile+runtime scope) and
# <build>/aars/test (all scopes). It:
#   1. unpacks every AAR; puts classes.jar (+ libs/*.jar) of main AARs into
#      <build>/classes and of test-only AARs into <build>/test-classes
#   2. copies each AAR's res/ and rewrites the few aapt2-only constructs that
#      aapt v1 (Debian's `aapt`, framework API 29) rejects
#   3. writes values/public_from_r.xml from the committed R.java files so aapt
#      gives the app's resources exactly the committed ids
#   4. runs aapt v1 -> <build>/android/resources.ap_ + the merged symbol table (R.txt);
#      aapt's R.java for the app package is dropped (the committed R.java stays the truth)
#   5. generates R.java for every library package from its R.txt with the final ids
#      (<build>/generated-sources/aapt-r) and writes com/android/tools/test_config.properties
#      (android_merged_manifest / android_resource_apk / android_custom_package) for
#      Robolectric's binary resource mode
#
# Fitted to this project: only resources that src/main/res defines are pinned and checked.
#
# usage: android-res.sh BASEDIR BUILDDIR APP_PACKAGE COMMITTED_R_JAVA...
# env:   AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk),
#        JAR (jar tool, default `jar`), MAX_RES_VERSION (default 29)
set -euo pipefail

die() { echo "android-res.sh: ERROR: $*" >&2; exit 1; }

[ $# -ge 3 ] || die "usage: $0 BASEDIR BUILDDIR APP_PACKAGE [COMMITTED_R_JAVA...]"
BASEDIR=$(cd "$1" && pwd); OUT=$2; APP_PKG=$3; shift 3
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
R_FILES=()
for f in "$@"; do case $f in /*) R_FILES+=("$f");; *) R_FILES+=("$BASEDIR/$f");; esac; done

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=${JAR:-jar}
MAX_RES_VERSION=${MAX_RES_VERSION:-29}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets

command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found - run: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing - run: apt-get install -y android-framework-res"
command -v unzip >/dev/null 2>&1 || command -v "$JAR" >/dev/null 2>&1 || die "need unzip or a jar tool (\$JAR)"
[ -f "$MANIFEST" ] || die "$MANIFEST missing"

W=$OUT/android                       # scratch + outputs (resources.ap_, manifest)
GEN_R=$OUT/generated-sources/aapt-r  # library R.java files (added as a source root)
GEN_TR=$OUT/generated-test-resources/android
AARS_MAIN=$OUT/aars/main
AARS_TEST=$OUT/aars/test

# ---------- up-to-date check (skip everything when no input changed) ----------
stamp() {
  {
    cat "$0"
    echo "$APP_PKG $AAPT $FRAMEWORK_RES $MAX_RES_VERSION"
    ls -l "$AARS_MAIN" "$AARS_TEST" 2>/dev/null
    cat "$MANIFEST" "${R_FILES[@]}"
    for d in "$RES" "$ASSETS"; do if [ -d "$d" ]; then find "$d" -type f; fi; done | LC_ALL=C sort | xargs -r cat
  } | sha1sum | cut -d' ' -f1
}
STAMP=$(stamp)
if [ -f "$W/stamp" ] && [ "$(cat "$W/stamp")" = "$STAMP" ] \
   && [ -f "$OUT/classes/.aar-classes.stamp" ] && [ -f "$W/resources.ap_" ]; then
  exit 0   # up to date
fi

rm -rf "$W" "$GEN_R" "$GEN_TR"
# forget classes unpacked by a previous run (dependency versions may have changed)
for kind in classes test-classes; do
  if [ -f "$OUT/aar-$kind.list" ]; then
    (cd "$OUT/$kind" 2>/dev/null && xargs -r -d '\n' rm -f < "$OUT/aar-$kind.list") || true
    rm -f "$OUT/aar-$kind.list"
  fi
done
mkdir -p "$W/aar" "$W/rtxt" "$W/libres" "$W/extra/values" "$W/appres" "$W/r" "$GEN_R" "$GEN_TR/com/android/tools" \
         "$OUT/classes" "$OUT/test-classes" "$OUT/tmp"

# ---------- 1. unpack AARs, classes to the class directories ----------
extract() { # zip dest-dir   (unzip is ~50x faster than a JVM per archive)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}
classes_into() { # aar-dir dest-kind (classes|test-classes)
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$j" ]; then
      extract "$j" "$OUT/$2"
      if command -v unzip >/dev/null 2>&1; then unzip -Z1 "$j"; else "$JAR" tf "$j"; fi | grep -v '/$' >> "$OUT/aar-$2.list" || true
    fi
  done
}

COMMITTED_PKGS=("$APP_PKG")
for f in "${R_FILES[@]}"; do
  COMMITTED_PKGS+=("$(sed -n 's/^[[:space:]]*package[[:space:]]\{1,\}\([A-Za-z0-9_.]*\)[[:space:]]*;.*/\1/p' "$f" | head -1)")
done
is_committed() { local p; for p in "${COMMITTED_PKGS[@]}"; do [ "$p" = "$1" ] && return 0; done; return 1; }

shopt -s nullglob
n=0
for aar in "$AARS_MAIN"/*.aar; do
  name=$(basename "$aar" .aar); d=$W/aar/$name
  extract "$aar" "$d"
  classes_into "$d" classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$((n + 1)); cp -r "$d/res" "$W/libres/$(printf '%03d' $n)-$name"
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && ! is_committed "$pkg"; then cat "$d/R.txt" >> "$W/rtxt/$pkg.txt"; fi
  fi
done
for aar in "$AARS_TEST"/*.aar; do
  if [ -f "$AARS_MAIN/$(basename "$aar")" ]; then continue; fi   # only test-only AARs (robolectric's androidx.test ones)
  name=$(basename "$aar" .aar); d=$W/aar/test-$name
  extract "$aar" "$d"
  classes_into "$d" test-classes
done
# an AAR's module-info.class would turn our compilation into a named module
find "$OUT/classes" "$OUT/test-classes" -name module-info.class -delete
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"
touch "$OUT/classes/.aar-classes.stamp"

# ---------- 2. make AAR resources digestible for aapt v1 + API 29 framework ----------
# (a) drop resource dirs qualified for an API level aapt's framework does not know
for dir in "$W"/libres/*/*; do
  v=$(basename "$dir" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
  if [ -n "$v" ] && [ "$v" -gt "$MAX_RES_VERSION" ]; then rm -rf "$dir"; fi
done
if grep -rlq '<macro' "$W/libres" 2>/dev/null; then
  die "an AAR uses <macro> resources (aapt2-only; material >= 1.9 does): $(grep -rl '<macro' "$W/libres" | head -3)"
fi
# (b) aapt2-isms in values: <id name=../>, format on framework attrs, fractions in <dimen>
find "$W/libres" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g'
# (c) android: attributes newer than the framework (e.g. android:lStar from core >= 1.7).
#     Styleable references become a local stub attr `android_X`, so the R field
#     <Styleable>_android_X that library code reads still exists; usages are dropped.
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | LC_ALL=C sort -u > "$W/framework-attrs.txt"
[ -s "$W/framework-attrs.txt" ] || die "could not list framework attrs of $FRAMEWORK_RES"
{ grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$W/libres" || true
  grep -rhoE '[[:space:]]android:[A-Za-z0-9_]+=' "$W/libres" || true
} | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | LC_ALL=C sort -u > "$W/used-android-attrs.txt"
LC_ALL=C comm -23 "$W/used-android-attrs.txt" "$W/framework-attrs.txt" > "$W/unknown-android-attrs.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  while read -r a; do
    echo "  <attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
  done < "$W/unknown-android-attrs.txt"
  echo '</resources>'
} > "$W/extra/values/compat_attrs.xml"
if [ -s "$W/unknown-android-attrs.txt" ]; then
  SED_ARGS=()
  while read -r a; do
    SED_ARGS+=(-e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g"
               -e "s#<item name=\"android:$a\"[^<]*</item>##g"
               -e "s#[[:space:]]android:$a=\"[^\"]*\"##g")
  done < "$W/unknown-android-attrs.txt"
  find "$W/libres" -name '*.xml' -print0 | xargs -0 -r sed -i -E "${SED_ARGS[@]}"
fi

# ---------- 3. app resources + public.xml from the committed R.java files ----------
if [ -d "$RES" ]; then cp -r "$RES"/. "$W/appres/"; fi
mkdir -p "$W/appres/values"
# resource names keyed by their R field spelling ('.' '-' -> '_'); app names first (first wins),
# then library names (for a committed R that also lists library resources)
res_names() {
  find "$1" -type f ! -path '*/values*' | sed -E 's#.*/##; s#\.9\.png$##; s#\.[^.]*$##'
  grep -rhoE 'name="[^"]+"' "$1" --include='*.xml' | sed -E 's/name="([^"]+)"/\1/' || true
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$1" | sed 's#@+id/##' || true
}
for src in "$W/appres" "$W/libres"; do
  res_names "$src" | LC_ALL=C sort -u | awk '{ k = $0; gsub(/[.:-]/, "_", k); print k, $0 }'
done > "$W/app-names.txt"
# only what the app's own res defines is pinned: the committed R files also name resources that
# the app does not use (fonts, anims, Firebase strings...), which need no file
res_names "$W/appres" | awk '{ gsub(/[.:-]/, "_"); print }' | LC_ALL=C sort -u > "$W/app-own-names.txt"

if [ ${#R_FILES[@]} -gt 0 ]; then
  # "type field value" for every int field of the committed R classes (styleable skipped)
  awk '
    FNR == 1 { type = "" }
    { line = $0
      if (match(line, /class[ \t]+[A-Za-z_]+/)) {
        t = substr(line, RSTART, RLENGTH); sub(/class[ \t]+/, "", t); if (t != "R") type = t }
      if (type == "" || type == "styleable") next
      while (match(line, /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*(0x[0-9A-Fa-f]+|[0-9]+)/)) {
        s = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
        sub(/int[ \t]+/, "", s); gsub(/[ \t]/, "", s); split(s, kv, "=")
        print type, kv[1], kv[2] } }
  ' "${R_FILES[@]}" | awk 'FNR == NR { own[$1] = 1; next } ($2 in own)' "$W/app-own-names.txt" - > "$W/committed-r.txt"
  awk '
    FNR == NR { if (!($1 in name)) name[$1] = $2; next }      # app-names.txt: field -> resource name
    { type = $1; n = ($2 in name) ? name[$2] : $2; v = tolower($3)
      id = (v ~ /^0x/) ? sprintf("0x%08s", substr(v, 3)) : sprintf("0x%08x", v + 0)
      gsub(/ /, "0", id); key = type "/" n
      if (key in ids) { if (ids[key] != id) { print "conflicting committed ids for " key ": " ids[key] " " id > "/dev/stderr"; bad = 1 }; next }
      ids[key] = id; out[++cnt] = "  <public type=\"" type "\" name=\"" n "\" id=\"" id "\"/>" }
    END { if (bad) exit 1
      print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
      print "<!-- generated by tools/android-res.sh from the committed R.java files -->"
      print "<resources>"; for (i = 1; i <= cnt; i++) print out[i]; print "</resources>" }
  ' "$W/app-names.txt" "$W/committed-r.txt" > "$W/appres/values/public_from_r.xml" \
    || die "committed R.java files disagree"
fi

# aapt v1 has no `navigation` resource type: compile graphs as xml/navigation__<name>.xml and
# declare <item type="navigation" name="<name>"> aliases, so R.navigation.<name>, @navigation/<name>
# and public ids keep working (Resources.getXml() follows the reference).
for root in "$W/appres" "$W"/libres/*; do
  for dir in "$root"/navigation "$root"/navigation-*; do
    [ -d "$dir" ] || continue
    q=${dir##*/navigation}
    mkdir -p "$root/xml$q" "$root/values$q"
    {
      echo '<?xml version="1.0" encoding="utf-8"?>'
      echo '<resources>'
      for f in "$dir"/*.xml; do
        n=$(basename "$f" .xml)
        mv "$f" "$root/xml$q/navigation__$n.xml"
        echo "  <item type=\"navigation\" name=\"$n\" format=\"reference\">@xml/navigation__$n</item>"
      done
      echo '</resources>'
    } > "$root/values$q/navigation_aliases.xml"
    rm -rf "$dir"
  done
done

# every @+id/x used anywhere, declared up front: aapt v1 rejects forward @id/x references
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$W/appres" "$W/libres" || true; } | sed 's#@+id/##' | LC_ALL=C sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$W/extra/values/predeclared_ids.xml"

# manifest: aapt v1 needs package=; Robolectric reads the same file
if grep -q '<manifest[^>]*package=' <(tr '\n' ' ' < "$MANIFEST"); then
  cp "$MANIFEST" "$W/AndroidManifest.xml"
else
  sed "0,/<manifest/s//<manifest package=\"$APP_PKG\"/" "$MANIFEST" > "$W/AndroidManifest.xml"
fi

# ---------- 4. aapt v1 ----------
S_ARGS=(-S "$W/appres" -S "$W/extra")            # first -S wins on conflicts
for d in "$W"/libres/*; do S_ARGS+=(-S "$d"); done
A_ARGS=(); if [ -d "$ASSETS" ]; then A_ARGS=(-A "$ASSETS"); fi
set +e
"$AAPT" package -f --auto-add-overlay --no-version-vectors --max-res-version "$MAX_RES_VERSION" \
  -M "$W/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -m -J "$W/r" --output-text-symbols "$W" \
  -F "$W/resources.ap_" > "$W/aapt.log" 2>&1
rc=$?
set -e
grep -v '^max res [0-9]*, skipping' "$W/aapt.log" >&2 || true
[ $rc -eq 0 ] || die "aapt failed (exit $rc), see $W/aapt.log"

# ---------- 5. R sources + Robolectric config ----------
# The app package's R.java from aapt is discarded (the committed R.java is the source of truth).
# Each library gets an R class holding exactly the symbols of its R.txt (as AGP does), with the
# final ids of the merged table (aapt's R.txt) - small, unlike aapt --extra-packages.
[ -s "$W/R.txt" ] || die "aapt wrote no R.txt"
if [ -s "$W/committed-r.txt" ]; then   # guard: every committed id must be the id aapt assigned
  awk 'FNR == NR { if ($1 == "int") id[$2 " " $3] = tolower($4); next }
       { v = tolower($3); want = (v ~ /^0x/) ? sprintf("0x%08s", substr(v, 3)) : sprintf("0x%08x", v + 0); gsub(/ /, "0", want)
         got = id[$1 " " $2]; if (got != want) { print "  " $1 "/" $2 ": committed " want ", aapt " (got == "" ? "missing" : got); bad = 1 } }
       END { exit bad }' "$W/R.txt" "$W/committed-r.txt" >&2 \
    || die "aapt did not honour the committed R ids (resource renamed or removed?)"
fi
missing_total=0
for rt in "$W"/rtxt/*.txt; do
  pkg=$(basename "$rt" .txt)
  mkdir -p "$GEN_R/${pkg//.//}"
  LC_ALL=C sort -u "$rt" | awk -v pkg="$pkg" -v miss="$W/rtxt/$pkg.missing" '
    FNR == NR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$2 " " $3] = v } else full[$2 " " $3] = $4; next }
    { t = $2; k = t " " $3
      if (!(t in seen)) { seen[t] = 1; order[++nt] = t }
      if ($1 == "int[]") { v = (k in arr) ? arr[k] : "{ }"; if (!(k in arr)) print k > miss
                           body[t] = body[t] "    public static final int[] " $3 " = " v ";\n" }
      else { v = (k in full) ? full[k] : "0"; if (!(k in full)) print k > miss
             body[t] = body[t] "    public static final int " $3 " = " v ";\n" } }
    END { print "/* generated by tools/android-res.sh from the AAR R.txt and the merged resource table */"
          print "package " pkg ";"; print ""; print "public final class R {"; print "  private R() {}"
          for (i = 1; i <= nt; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
          print "}" }
  ' "$W/R.txt" - > "$GEN_R/${pkg//.//}/R.java"
  if [ -s "$W/rtxt/$pkg.missing" ]; then missing_total=$((missing_total + $(wc -l < "$W/rtxt/$pkg.missing"))); fi
done
# (symbols listed in a library R.txt but absent from the merged table - stale transitive entries
#  or resources that exist only in stripped -v30+ dirs - are emitted as 0; see rtxt/*.missing)
cat > "$GEN_TR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "$STAMP" > "$W/stamp"
echo "android-res.sh: $(ls "$AARS_MAIN"/*.aar | wc -l) AARs, $(find "$GEN_R" -name R.java | wc -l) library R classes," \
     "stubbed android attrs: $(tr '\n' ' ' < "$W/unknown-android-attrs.txt")," \
     "$missing_total stale library R symbols -> $W/resources.ap_"

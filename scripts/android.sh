#!/usr/bin/env bash
# Puts the Android libraries (AARs) where Maven's compilers and Robolectric find them:
# their classes into target/classes (main) or target/test-classes (test only), and their
# resources, with the app's, through Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/gen-r"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || true
  done
  rm -rf "$tmp"
}

if [ ! -f "$T/aar-res/.done" ] || [ pom.xml -nt "$T/aar-res/.done" ]; then
  rm -rf "$T/aar-res"/*
  for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$T/aars/main/$name.aar" ]; then unpack_classes "$aar" "$T/classes"; else unpack_classes "$aar" "$T/test-classes"; fi
    dir="$T/aar-res/$name"
    unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31, after framework-res 29).
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar="[^"]*"##g' -e '/name="android:lStar"/d' {} +
    else
      rm -rf "$dir/res"
    fi
  done
  touch "$T/aar-res/.done"
fi

args=(); packages=()
for dir in "$T"/aar-res/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# The bundled SDK's views read their strings as com.dradalin.ui.R (src/main/res/values/clerk_strings.xml).
packages+=(com.dradalin.ui)
# aapt v1 wants attr to be the first type, and public.xml puts attr at 0x03 (R.java's ids): every
# other type gets a public type id too, so that nothing lands on 0x01 or 0x02.
mkdir -p "$T/aar-types/res/values"
python3 - "$T/aar-types/res/values/public.xml" src/main/res "$T"/aar-res/*/res <<'PY'
import os, re, sys
fixed = {'attr', 'color', 'drawable', 'font', 'id', 'string', 'xml'}
ids = {t: i for i, t in enumerate(['bool', 'dimen', 'integer', 'interpolator', 'layout', 'plurals', 'style',
       'raw', 'anim', 'animator', 'menu', 'mipmap', 'array', 'fraction', 'transition'])}
slots = [0x04, 0x06, 0x07, 0x0b, 0x0c, 0x0d, 0x0e, 0x10, 0x11, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18]
tags = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
first = {}
for res in sys.argv[2:]:
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            if kind != 'values':
                first.setdefault(kind, f.split('.')[0]); continue
            text = open(os.path.join(res, folder, f), encoding='utf-8').read()
            for m in re.finditer(r'<([\w-]+)\s+(?:type="(\w+)"\s+)?name="([^"]+)"(?:\s+type="(\w+)")?', text):
                tag, t1, name, t2 = m.groups()
                kind2 = t1 or t2 if tag == 'item' else tags.get(tag, tag)
                if (kind2 in ids or kind2 in fixed) and not name.startswith('android:'):
                    first.setdefault(kind2, name)
with open(sys.argv[1], 'w') as out:
    out.write('<resources>\n')
    for kind, name in sorted(first.items()):
        if kind in fixed: continue
        out.write(f'<public type="{kind}" name="{name}" id="0x7f{slots[ids[kind]]:02x}0000"/>\n')
    out.write('</resources>\n')
PY
args=(-S "$T/aar-types/res" "${args[@]}")
rm -rf "$T/gen-r"; mkdir -p "$T/gen-r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I "$FRAMEWORK" -J "$T/gen-r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
# The committed R classes of org.fenveto.app and ru.noties.jlatexmath.android stay theirs;
# res/values/public.xml keeps their ids the ones in the resources apk.
rm -f "$T/gen-r/org/fenveto/app/R.java" "$T/gen-r/ru/noties/jlatexmath/android/R.java"
cp -r "$T/gen-r/." "$T/build-src/"

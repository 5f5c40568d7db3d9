#!/usr/bin/env bash
# Packages AndroidManifest.xml, res/ and assets/ into target/resources.ap_ with Debian's aapt.
# R.java is committed with fixed ids: every resource that res/ defines is pinned to R.java's id
# with <public>, and the build fails when res/ defines one that R.java lacks.
# Usage: build/package-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1 framework=$2
staged=$target/res-staged
rm -rf "$staged" && mkdir -p "$staged" "$target/aapt-gen"
cp -r res/. "$staged/"
python3 - "$staged" src/main/java/com/elronor/android/R.java <<'PY'
import os, re, sys
staged, rjava = sys.argv[1], sys.argv[2]
ids, cls = {}, None
for line in open(rjava):
    m = re.search(r'class (\w+)', line)
    if m: cls = m.group(1)
    m = re.search(r'int (\w+)=(0x[0-9a-f]+)', line)
    if m: ids[(cls, m.group(1))] = m.group(2)
defined, new_ids = set(), set()
value_types = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
               'string-array': 'array', 'array': 'array', 'integer-array': 'array'}
for d in sorted(os.listdir(staged)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(staged, d))):
        text = open(os.path.join(staged, d, f), errors='ignore').read()
        if kind == 'values':
            for tag, name in re.findall(r'<([\w-]+)\s+name="(\w+)"', text):
                if tag in value_types: defined.add((value_types[tag], name))
            for name in re.findall(r'<item\s+type="id"\s+name="(\w+)"', text):
                defined.add(('id', name))
        else:
            defined.add((kind, f.split('.')[0]))
        new_ids.update(re.findall(r'@\+id/(\w+)', text))
defined.update(('id', n) for n in new_ids)
unknown = sorted(t + '/' + n for t, n in defined if (t, n) not in ids)
if unknown:
    sys.exit('res/ defines resources that R.java lacks: ' + ', '.join(unknown))
os.makedirs(os.path.join(staged, 'values'), exist_ok=True)
with open(os.path.join(staged, 'values', 'zz_public.xml'), 'w') as out:
    out.write('<resources>\n')
    for n in sorted(new_ids): out.write('  <item type="id" name="%s"/>\n' % n)
    for t, n in sorted(defined): out.write('  <public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[(t, n)]))
    out.write('</resources>\n')
PY
aapt package -f -M AndroidManifest.xml -S "$staged" -A assets -I "$framework" \
  -F "$target/resources.ap_" -J "$target/aapt-gen" --auto-add-overlay

#!/usr/bin/env python3
"""Writes <out>/values/public.xml, pinning each resource that src/main/res defines to its id in the
given R.java, and <out>/values/ids.xml, declaring the ids that layouts create with @+id/."""
import os
import re
import sys

base, out = sys.argv[1], sys.argv[2]
res = os.path.join(base, "src/main/res")
r_java = open(os.path.join(base, "src/main/java/com/drataza/magictext/R.java")).read()
ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\}", r_java, re.S):
    for name, value in re.findall(r"int (\w+)=(0x[0-9a-f]+);", block.group(2)):
        ids[(block.group(1), name)] = value

defined, layout_ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        if not f.endswith(".xml"):
            defined.add((kind, f.split(".")[0]))
            continue
        text = open(os.path.join(res, folder, f), encoding="utf-8").read()
        if kind == "values":
            for tag, name in re.findall(r'<(string|string-array|style|color|array)\s+name="([\w.]+)"', text):
                defined.add(({"string-array": "array"}.get(tag, tag), name.replace(".", "_")))
            for kind2, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
                defined.add((kind2, name))
        else:
            defined.add((kind, f.split(".")[0]))
            layout_ids.update(re.findall(r'@\+id/(\w+)', text))
defined.update(("id", n) for n in layout_ids)

unknown = sorted(d for d in defined if d not in ids)
if unknown:
    sys.exit("resources that R.java does not name: %s" % unknown)

os.makedirs(os.path.join(out, "values"), exist_ok=True)
with open(os.path.join(out, "values", "public.xml"), "w") as p:
    p.write("<resources>\n")
    for kind, name in sorted(defined):
        p.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[(kind, name)]))
    p.write("</resources>\n")
with open(os.path.join(out, "values", "ids.xml"), "w") as p:
    p.write("<resources>\n")
    for name in sorted(layout_ids):
        p.write('  <item type="id" name="%s"/>\n' % name)
    p.write("</resources>\n")

#!/usr/bin/env python3
"""Keeps the resource ids of the committed R.java files.

write DUMP PUBLIC_XML: lists in public.xml each R.java entry whose resource exists in the aapt dump.
check DUMP: fails when a pinned entry did not get its committed id.
R names use '_' where resource names have '.'. R.anim and R.attr are left out: aapt 1 needs type 0x01 for attr, and the R.java attrs are 0x7f03.
"""
import re
import sys

R_FILES = ["src/main/java/com/elrafen/photoshootingtour/R.java",
           "src/main/java/com/michaelflisar/dragselectrecyclerview/R.java"]
SKIP_TYPES = {"anim", "attr", "styleable"}


def committed():
    ids = {}
    for path in R_FILES:
        kind = None
        for line in open(path, encoding="utf-8"):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.match(r"\s*public static int (\w+) = (\d+);", line)
            if m and kind not in SKIP_TYPES:
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def dumped(path):
    found = {}
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*spec resource 0x([0-9a-f]{8}) [\w.]+:(\w+)/([\w.]+):", line)
        if m:
            found[(m.group(2), m.group(3).replace(".", "_"))] = (m.group(3), int(m.group(1), 16))
    return found


def main():
    mode, dump = sys.argv[1], sys.argv[2]
    found = dumped(dump)
    ids = committed()
    if mode == "write":
        lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
        for (kind, rname), rid in sorted(ids.items(), key=lambda e: e[1]):
            if (kind, rname) in found:
                name = found[(kind, rname)][0]
                if kind == "id":
                    lines.append(f'    <item type="id" name="{name}"/>')
                lines.append(f'    <public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
        lines.append("</resources>")
        open(sys.argv[3], "w", encoding="utf-8").write("\n".join(lines) + "\n")
    else:
        wrong = [f"{k}/{n}: 0x{found[(k, n)][1]:08x}, R.java 0x{rid:08x}"
                 for (k, n), rid in ids.items() if (k, n) in found and found[(k, n)][1] != rid]
        if wrong:
            sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(wrong))


if __name__ == "__main__":
    main()

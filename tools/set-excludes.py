#!/usr/bin/env python3
"""Writes the compiler's excludes in pom.xml from a list of source paths (one a line, on stdin)."""
import re, sys
paths = sorted(p.strip().split("src/main/java/", 1)[-1].replace("$", "?") for p in sys.stdin if p.strip())  # Maven reads "$$" as an escape
pom = open('pom.xml').read()
body = ''.join('            <exclude>%s</exclude>\n' % p for p in paths)
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)

#!/usr/bin/env python3
"""Writes src/main/res/raw/ormlite_config.txt, the ORMLite 4.48 table configs that
persistence/ApplicationOpenHelper hands to OrmLiteSqliteOpenHelper, from the @DatabaseTable and
@DatabaseField annotations under src/main/java (fields of each class, then of its superclasses in
the tree, as ORMLite's own OrmLiteConfigUtil orders them). Run it again after changing an entity:
a config that names a field the class lacks stops that class's DAO from being made.
Classes left out of the compile (pom.xml <excludes>) get no table config: ORMLite's loader stops at
a dataClass it cannot load. Run it after tools/compile-set.py.
Usage: python3 tools/ormlite-config.py [--ignore-excludes]"""
import os, re, sys

BASE = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(BASE, 'src/main/java')
OUT = os.path.join(BASE, 'src/main/res/raw/ormlite_config.txt')


def strip_comments(text):
    # drops // and /* */ comments, keeping string and char literals
    return re.sub(r'("(?:\\.|[^"\\])*"|\'(?:\\.|[^\'\\])*\')|//[^\n]*|/\*.*?\*/',
                  lambda m: m.group(1) or ' ', text, flags=re.S)


def balanced(text, i):
    # index just past the parenthesis group that starts at text[i] == '('
    depth = 0
    for j in range(i, len(text)):
        depth += {'(': 1, ')': -1}.get(text[j], 0)
        if depth == 0:
            return j + 1
    raise ValueError('unbalanced parentheses')


excluded = set() if '--ignore-excludes' in sys.argv else set(
    re.findall(r'<exclude>([^<]+)\.java</exclude>', open(os.path.join(BASE, 'pom.xml')).read()))
classes = {}  # fully qualified name -> (source text, package, imports)
for root, _, files in os.walk(SRC):
    for f in files:
        if f.endswith('.java') and '$$' not in f:
            text = strip_comments(open(os.path.join(root, f), encoding='utf-8').read())
            pkg = re.search(r'^\s*package\s+([\w.]+)\s*;', text, re.M).group(1)
            imports = dict((i.split('.')[-1], i) for i in re.findall(r'^\s*import\s+([\w.]+)\s*;', text, re.M))
            classes[pkg + '.' + f[:-5]] = (text, pkg, imports)


def superclass(fqn):
    text, pkg, imports = classes[fqn]
    m = re.search(r'\bclass\s+%s\b\s*' % re.escape(fqn.split('.')[-1]), text)
    i, depth = m.end(), 0
    while i < len(text) and (depth or text[i] == '<'):  # skip the type parameters
        depth += {'<': 1, '>': -1}.get(text[i], 0)
        i += 1
    m = re.match(r'\s*extends\s+([\w.]+)', text[i:])
    if not m:
        return None
    name = m.group(1)
    for candidate in (name, imports.get(name, ''), pkg + '.' + name):
        if candidate in classes:
            return candidate
    return None


def fields(fqn):
    text = classes[fqn][0]
    for m in re.finditer(r'@(DatabaseField|ForeignCollectionField)\b', text):
        if m.group(1) == 'ForeignCollectionField':
            sys.exit('%s: @ForeignCollectionField is not handled by this script' % fqn)
        end, args = m.end(), ''
        rest = text[end:]
        if rest.lstrip().startswith('('):
            start = end + len(rest) - len(rest.lstrip())
            end = balanced(text, start)
            args = text[start + 1:end - 1]
        decl = re.match(r'\s*((?:@\w+(?:\([^)]*\))?\s*)*)([^;=]*?)(\w+)\s*[;=]', text[end:])
        attrs = [('fieldName', decl.group(3))]
        for key, value in re.findall(r'(\w+)\s*=\s*("(?:\\.|[^"\\])*"|[\w.]+)', args):
            if key == 'dataType':
                key, value = 'dataPersister', value.split('.')[-1]
            attrs.append((key, value.strip('"')))
        yield attrs


tables = []
for fqn in sorted(classes):
    text = classes[fqn][0]
    m = re.search(r'@DatabaseTable\s*(\(([^)]*)\))?\s*(?:@\w+\s*)*(?:public\s+|abstract\s+|final\s+)*class\s+(\w+)', text)
    if not m or m.group(3) != fqn.split('.')[-1] or fqn.replace('.', '/') in excluded:
        continue
    name = re.search(r'tableName\s*=\s*"([^"]*)"', m.group(2) or '')
    lines = ['# --table-start--', 'dataClass=' + fqn,
             'tableName=' + (name.group(1) if name else m.group(3).lower()), '# --table-fields-start--']
    walk = fqn
    while walk:
        for attrs in fields(walk):
            lines += ['# --field-start--'] + ['%s=%s' % a for a in attrs] + ['# --field-end--']
        walk = superclass(walk)
    tables.append('\n'.join(lines + ['# --table-fields-end--', '# --table-end--']))

with open(OUT, 'w') as out:
    out.write('# Written by tools/ormlite-config.py from the entity annotations; do not edit by hand.\n#\n')
    out.write('\n#################################\n'.join(tables) + '\n')
print('%d tables -> %s' % (len(tables), os.path.relpath(OUT, BASE)))

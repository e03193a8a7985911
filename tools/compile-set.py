#!/usr/bin/env python3
"""Finds which of src/main/java's files compile now and writes the rest into pom.xml's excludes.

A fixed point: compile every file (with stubs/ and the generated R), drop the files with errors,
compile again, until none is left with errors. Needs `mvn generate-sources` run first (R and the
AAR classes). The errors of the first round, the reasons files stay out, go to
target/compile-set/errors.txt. Run from the project's root: python3 tools/compile-set.py
"""
import os, re, shutil, subprocess, sys

out = 'target/compile-set'


def sources(folder):
    if not os.path.isdir(folder):
        return []
    return sorted(subprocess.check_output(['find', folder, '-name', '*.java']).decode().split())


def main():
    os.makedirs(out, exist_ok=True)
    subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + out + '/cp.txt'], check=True)
    cp = open(out + '/cp.txt').read().strip() + ':target/aar-classes'
    files = sources('src/main/java')
    extra = sources('stubs') + sources('target/generated-sources/r')
    current, rounds = list(files), 0
    while True:
        rounds += 1
        shutil.rmtree(out + '/classes', ignore_errors=True)
        os.makedirs(out + '/classes')
        with open(out + '/args', 'w') as fh:
            fh.write('\n'.join(current + extra))
        r = subprocess.run(['javac', '-nowarn', '-proc:none', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                            '-source', '8', '-target', '8', '-cp', cp, '-d', out + '/classes', '@' + out + '/args'],
                           capture_output=True, text=True)
        if rounds == 1:
            open(out + '/errors.txt', 'w').write(r.stderr)
        bad = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
        if r.returncode == 0:
            break
        if not bad & set(current):
            sys.exit('errors outside src/main/java:\n' + r.stderr[-5000:])
        current = [f for f in current if f not in bad]
    left_out = [f for f in files if f not in current]
    subprocess.run([sys.executable, 'tools/set-excludes.py'], input='\n'.join(left_out), text=True, check=True)
    print('%d of %d files compile; %d left out (first-round errors in %s/errors.txt)'
          % (len(current), len(files), len(left_out), out))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Rewrites pom.xml's list of files that do not compile yet (between BEGIN-NOT-YET and END-NOT-YET).

Compiles every file (-Pall), excludes those with errors, then compiles again and excludes the files
that fail through them, until the build compiles. Run from anywhere: python3 build/notyet.py
One run at a time (a lock in /tmp); its builds go to /tmp/build-notyet.
"""
import fcntl, glob, os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = ROOT + '/src/main/java/'
BUILD = '/tmp/build-notyet'


def write(excluded):
    block = '<!-- BEGIN-NOT-YET -->\n' + ''.join('            <exclude>%s</exclude>\n' % e for e in sorted(excluded)) + '            <!-- END-NOT-YET -->'
    pom = open(ROOT + '/pom.xml').read()
    new = re.sub(r'<!-- BEGIN-NOT-YET -->.*?<!-- END-NOT-YET -->', lambda m: block, pom, flags=re.S)
    with open(ROOT + '/pom.xml.tmp', 'w') as f:
        f.write(new)
    os.replace(ROOT + '/pom.xml.tmp', ROOT + '/pom.xml')


def failing(all_files):
    cmd = ['mvn', '-B', '-o', 'compile', '-Dbuild.dir=' + BUILD] + (['-Pall'] if all_files else [])
    r = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    bad = set(re.findall(r'\[ERROR\] ' + re.escape(SRC) + r'(\S+?\.java):', r.stdout))
    stubs = set(re.findall(r'\[ERROR\] (' + re.escape(ROOT) + r'/stubs/\S+?\.java):', r.stdout))
    return bad, stubs, r.returncode, r.stdout


def main():
    lock = open('/tmp/notyet.lock', 'w')
    fcntl.flock(lock, fcntl.LOCK_EX)
    excluded, stubs, rc, out = failing(True)
    if rc and not excluded and not stubs:
        sys.exit(out[-4000:])
    while True:
        write(excluded)
        bad, stubs, rc, out = failing(False)
        if rc == 0:
            break
        if stubs:
            print('stubs/ does not compile:', *sorted(stubs), sep='\n  ')
        if not bad or bad <= excluded:
            sys.exit(out[-4000:])
        excluded |= bad
    total = [f for f in glob.glob(SRC + '**/*.java', recursive=True)
             if not re.search(r'(\.\d+|/R)\.java$', f)]
    print('compiling %d of %d files; %d not yet' % (len(total) - len(excluded), len(total), len(excluded)))


if __name__ == '__main__':
    main()

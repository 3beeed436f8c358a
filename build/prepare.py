#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): gathers the sources that compile, unpacks the
AARs onto the classpath, compiles the resources with Debian's aapt into R.java and the resource
APK that Robolectric reads, and writes Robolectric's test_config.properties."""
import os
import re
import shutil
import sys
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def excluded():
    out = set()
    for line in open(os.path.join(ROOT, 'build', 'excluded.txt')):
        line = line.strip()
        if line and not line.startswith('#'):
            out.add(line.split()[0])
    return out


def copy_sources():
    dest = os.path.join(T, 'src')
    shutil.rmtree(dest, ignore_errors=True)
    skip = excluded()
    for base in ('src/main/java', 'stubs'):
        top = os.path.join(ROOT, base)
        for d, _, files in os.walk(top):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), top)
                if base == 'src/main/java' and rel in skip:
                    continue
                os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
                shutil.copy(os.path.join(d, f), os.path.join(dest, rel))


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)

    def styleable(m):
        body, seen = m.group(0), set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(1)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            if name.startswith('android:'):
                return re.sub(r'\s+format="[^"]*"', '', a.group(0))
            return a.group(0)
        return re.sub(r'<attr\b([^>]*?)(?:/>|>.*?</attr>)', attr, body, flags=re.S)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return text


def unpack_aars(classes):
    """Unpacks each AAR that Maven resolved for build/libs: its classes into that module's
    output folder, its resources (rewritten for Debian's aapt) under target/aar."""
    deps = os.path.join(T, 'libs', 'aars')
    for f in sorted(os.listdir(deps)):
        out = os.path.join(T, 'aar', f[:-4])
        if os.path.isdir(out):
            continue
        with zipfile.ZipFile(os.path.join(deps, f)) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    z.extractall(classes, [n for n in z.namelist()
                                           if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            rewrite_res(res)


def aar_resources():
    res_dirs, packages = [], []
    top = os.path.join(T, 'aar')
    for f in sorted(os.listdir(top)):
        res = os.path.join(top, f, 'res')
        if os.path.isdir(res) and os.listdir(res):
            manifest = open(os.path.join(top, f, 'AndroidManifest.xml')).read()
            res_dirs.append(res)
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def rewrite_res(res):
    """Rewrites an AAR's aapt2 resources for Debian's aapt."""
    used_ids = set()
    for d, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                used_ids |= set(re.findall(r'"@id/([\w.]+)"', open(os.path.join(d, f), encoding='utf-8').read()))
    for d, _, files in os.walk(res):
        if os.path.basename(d).startswith('values'):
            for f in files:
                p = os.path.join(d, f)
                s = open(p, encoding='utf-8').read()
                open(p, 'w', encoding='utf-8').write(fix_values(s))
    if used_ids:
        # aapt wants an id declared before a layout names it with @id/
        os.makedirs(os.path.join(res, 'values'), exist_ok=True)
        with open(os.path.join(res, 'values', 'zz_ids.xml'), 'w') as out:
            out.write('<resources>\n')
            for i in sorted(used_ids):
                out.write('  <item type="id" name="%s"/>\n' % i)
            out.write('</resources>\n')


def aapt(res_dirs, packages):
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-I', FRAMEWORK, '-J', gen, '-F', apk,
           '-S', os.path.join(ROOT, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    # the app.launcher sources name R without importing it: give that package its R too
    cmd += ['--extra-packages', ':'.join(packages + ['app.launcher'])]
    subprocess.run(cmd, check=True)
    return apk


def packs():
    """The test host's icon-pack apps (src/test/packs/<name>), each built into target/packs/<name>.apk."""
    src = os.path.join(ROOT, 'src/test/packs')
    os.makedirs(os.path.join(T, 'packs'), exist_ok=True)
    for name in os.listdir(src):
        subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(src, name, 'AndroidManifest.xml'), '-I', FRAMEWORK,
                        '-S', os.path.join(src, name, 'res'), '-F', os.path.join(T, 'packs', name + '.apk')], check=True)


def test_config(apk):
    d = os.path.join(T, 'classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % os.path.join(ROOT, 'src/main/assets'))
        f.write('android_custom_package=dralalio.launcher\n')


if __name__ == '__main__':
    if sys.argv[1] == 'libs':
        unpack_aars(sys.argv[2])
    else:
        copy_sources()
        test_config(aapt(*aar_resources()))
        packs()

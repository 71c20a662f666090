#!/usr/bin/env python3
"""Build step for the Android parts that Maven does not know: it unpacks the AARs that
maven-dependency-plugin copied to target/aars (classes into target/classes, res/ into
target/aar-res), links the app's and the libraries' resources with Debian's aapt into
target/resources.ap_, compiles the generated R classes into target/classes and writes the
test_config.properties that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
classes = os.path.join(target, 'classes')
unpacked = os.path.join(target, 'aar-res')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
framework = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.sylaria.aitunes'


def rewrite(text, macros):
    """aapt v1 reads older resource syntax than the libraries are written in."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def unpack_aars():
    libs, ids = [], set()
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with z.open(entry) as jar, zipfile.ZipFile(jar) as j:
                        for f in j.namelist():
                            if not f.endswith('/') and f != 'META-INF/MANIFEST.MF':
                                j.extract(f, classes)
            names = z.namelist()
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')
                   and not re.search(r'-v(3\d|[4-9]\d)\b', n.split('/')[1])]
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            macros = {}
            for n in res:
                if n.endswith('.xml'):
                    for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode()):
                        macros[k] = v.strip()
            if rtxt.strip():
                libs.append(pkg)
            if not res:
                continue
            out = os.path.join(unpacked, name)
            for n in res:
                dest = os.path.join(out, n[4:])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                data = z.read(n)
                if n.endswith('.xml'):
                    text = rewrite(data.decode(), macros)
                    ids.update(re.findall(r'@\+id/([\w.]+)', text))
                    data = text.encode()
                with open(dest, 'wb') as f:
                    f.write(data)
    # Forward references: every @+id is declared once up front.
    values = os.path.join(unpacked, 'zz-ids', 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'ids.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    return libs


def lstar_framework():
    """androidx.core names android:lStar (API 31), which the API 29 framework lacks."""
    d = os.path.join(target, 'lstar')
    os.makedirs(os.path.join(d, 'res', 'values'), exist_ok=True)
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(d, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(d, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-I', framework, '-F', apk],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return apk


def main():
    stamp = os.path.join(target, 'resources.ap_')
    inputs = [manifest, __file__, os.path.join(base, 'pom.xml')] + \
        [os.path.join(r, f) for r, _, fs in os.walk(app_res) for f in fs]
    if os.path.exists(stamp) and os.path.getmtime(stamp) > max(os.path.getmtime(i) for i in inputs):
        return
    shutil.rmtree(unpacked, ignore_errors=True)
    libs = unpack_aars()
    gen = os.path.join(target, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', app_res]
    for d in sorted(os.listdir(unpacked)):
        cmd += ['-S', os.path.join(unpacked, d)]
    cmd += ['-I', framework, '-I', lstar_framework(), '-J', gen, '-F', stamp + '.tmp']
    extra = sorted(set(libs) - {PACKAGE})
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    link = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    # aapt repeats a harmless warning for the lStar id beyond the old framework's table.
    print('\n'.join(l for l in link.stdout.splitlines() if l.strip() and 'ResourceType W' not in l))
    if link.returncode:
        sys.exit(link.returncode)
    sources = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    subprocess.check_call(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources)
    props = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, stamp, PACKAGE))
    os.replace(stamp + '.tmp', stamp)


if __name__ == '__main__':
    main()

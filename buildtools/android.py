#!/usr/bin/env python3
"""Build helper that pom.xml runs before the Kotlin compile (generate-sources phase).

Maven knows nothing of Android libraries (AARs) and resources, so this script does what the Android
Gradle plugin would:
  1. unpacks each AAR that Maven copied to <out>/aar: its classes.jar and libs/*.jar (with the
     META-INF *.kotlin_module and services files) go to <out>/classes; the koin AARs, which were
     compiled against android.arch and the support library, are rewritten to AndroidX as Gradle's
     jetifier would; AARs of the test scope (<out>/aar-test) go to <out>/test-classes;
  2. copies each AAR's res/ to <out>/res/<aar>, rewritten for Debian's aapt (v1);
  3. merges the app's manifest with the libraries' <application> children and permissions;
  4. runs aapt against Debian's framework-res.apk: R.java for the app, the resource apk and R.txt;
  5. writes one R.java per library package holding only the library's own symbols, with the ids of
     the app's R.txt, and compiles all R classes to <out>/classes;
  6. rewrites the Kotlin compiler plugins (android-extensions, parcelize), published for the shaded
     compiler, to the plain compiler that kotlin-maven-plugin runs;
  7. writes com/android/tools/test_config.properties, where Robolectric finds the merged manifest,
     the resource apk and the assets.
Usage: android.py <project dir> <output dir>
"""
import glob
import os
import re
import shutil
import struct
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "kg.etnomedia"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
TOOLS_NS = "http://schemas.android.com/tools"
A = "{%s}" % ANDROID_NS

# Jetifier's mapping, as far as the koin 2.2.2 AARs need it.
JETIFY = [
    (b"android/arch/lifecycle/", b"androidx/lifecycle/"),
    (b"android/arch/core/", b"androidx/arch/core/"),
    (b"android/support/v4/app/Fragment", b"androidx/fragment/app/Fragment"),
    (b"android/support/v7/app/AppCompatActivity", b"androidx/appcompat/app/AppCompatActivity"),
]
UNSHADE = [(b"org/jetbrains/kotlin/com/intellij/", b"com/intellij/")]


def rewrite_class(data, mapping):
    """Returns the class file with its constant pool's UTF-8 entries rewritten by prefix mapping."""
    if data[:4] != b"\xca\xfe\xba\xbe":
        return data
    count = struct.unpack(">H", data[8:10])[0]
    out = [data[:10]]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in mapping:
                text = text.replace(old, new)
            out.append(b"\x01" + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3,
                    17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out.append(data[pos:pos + size])
            pos += size
            if tag in (5, 6):
                i += 1
        i += 1
    out.append(data[pos:])
    return b"".join(out)


def extract_jar(jar_bytes, dest, mapping=None):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for name in z.namelist():
            if name.endswith("/") or name.endswith("module-info.class"):
                continue
            if name.startswith("META-INF/") and not (
                    name.endswith(".kotlin_module") or name.startswith("META-INF/services/")):
                continue
            data = z.read(name)
            if mapping and name.endswith(".class"):
                data = rewrite_class(data, mapping)
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if name.startswith("META-INF/services/") and os.path.exists(path):
                with open(path, "ab") as f:
                    f.write(b"\n" + data)
            else:
                with open(path, "wb") as f:
                    f.write(data)


def fix_values(text):
    """aapt v1 reads neither AAPT2-only tags nor formats on android: attrs in styleables."""
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r"<(macro|overlayable|staging-public-group)\b.*?</\1>", "", text, flags=re.S)
    text = re.sub(r"<(macro|overlayable|staging-public-group)\b[^>]*/>", "", text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = a.group(1)
            if name in seen:
                return ""
            seen.add(name)
            if name.startswith("android:"):
                return '<attr name="%s"/>' % name
            return a.group(0)
        body = re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?/>', attr, m.group(2))
        return m.group(1) + body + m.group(3)
    return re.sub(r"(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)


def copy_res(src, dest):
    for root, _, files in os.walk(src):
        folder = os.path.relpath(root, src)
        for name in files:
            path = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = open(os.path.join(root, name), "rb").read()
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.split("/")[-1].startswith("values"):
                    text = fix_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)


def read_symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def merge_manifest(app_manifest, libraries, dest):
    ET.register_namespace("android", ANDROID_NS)
    ET.register_namespace("tools", TOOLS_NS)
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    app = root.find("application")
    components = {(c.tag, c.get(A + "name")): c for c in app}
    permissions = {p.get(A + "name") for p in root.findall("uses-permission")}
    for package, manifest in libraries:
        lib = ET.fromstring(open(manifest, encoding="utf-8").read().replace("${applicationId}", APP_PACKAGE))
        for p in lib.findall("uses-permission"):
            if p.get(A + "name") not in permissions:
                permissions.add(p.get(A + "name"))
                root.insert(0, p)
        lib_app = lib.find("application")
        if lib_app is None:
            continue
        for c in lib_app:
            name = c.get(A + "name") or ""
            if name.startswith("."):
                name = package + name
            elif name and "." not in name:
                name = package + "." + name
            if name:
                c.set(A + "name", name)
            key = (c.tag, name)
            if key in components and components[key] is not c:
                known = {m.get(A + "name") for m in components[key].findall("meta-data")}
                for m in c.findall("meta-data"):
                    if m.get(A + "name") not in known:
                        components[key].append(m)
            else:
                components[key] = c
                app.append(c)
    for e in root.iter():
        for k in [k for k in e.attrib if k.startswith("{%s}" % TOOLS_NS)]:
            del e.attrib[k]
    tree.write(dest, encoding="utf-8", xml_declaration=True)


def write_r(package, own, app_symbols, gen):
    by_type = {}
    for (rtype, name) in sorted(own):
        if (rtype, name) in app_symbols:
            by_type.setdefault(rtype, []).append((name,) + app_symbols[(rtype, name)])
    lines = ["package %s;" % package, "public final class R {"]
    for rtype, fields in sorted(by_type.items()):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in fields:
            value = value.replace("{", "{ ") if jtype == "int[]" else value
            if jtype == "int[]":
                value = "new int[]" + value
            lines.append("    public static %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(gen, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(lines) + "\n")
    return path


def main(project, out):
    classes, test_classes = os.path.join(out, "classes"), os.path.join(out, "test-classes")
    for d in (classes, test_classes, os.path.join(out, "res"), os.path.join(out, "gen"),
              os.path.join(out, "assets")):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    libraries, res_dirs, lib_symbols = [], [], {}
    for aar in sorted(glob.glob(os.path.join(out, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            mapping = JETIFY if name.startswith("koin-android") else None
            for jar in [n for n in names if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                extract_jar(z.read(jar), classes, mapping)
            manifest = ET.fromstring(z.read("AndroidManifest.xml"))
            package = manifest.get("package")
            lib_dir = os.path.join(out, "res", name)
            z.extractall(lib_dir, [n for n in names if n.startswith(("res/", "assets/"))
                                   or n in ("AndroidManifest.xml", "R.txt")])
        copy_res(os.path.join(lib_dir, "res"), os.path.join(lib_dir, "res-aapt"))
        if os.path.isdir(os.path.join(lib_dir, "res-aapt")):
            res_dirs.append(os.path.join(lib_dir, "res-aapt"))
        if os.path.isdir(os.path.join(lib_dir, "assets")):
            shutil.copytree(os.path.join(lib_dir, "assets"), os.path.join(out, "assets"), dirs_exist_ok=True)
        libraries.append((package, os.path.join(lib_dir, "AndroidManifest.xml")))
        if os.path.exists(os.path.join(lib_dir, "R.txt")):
            lib_symbols.setdefault(package, set()).update(read_symbols(os.path.join(lib_dir, "R.txt")))
    for aar in sorted(glob.glob(os.path.join(out, "aar-test", "*.aar"))):
        with zipfile.ZipFile(aar) as z:
            for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
                extract_jar(z.read(jar), test_classes)

    manifest = os.path.join(out, "AndroidManifest.xml")
    merge_manifest(os.path.join(project, "src/main/AndroidManifest.xml"), libraries, manifest)
    gen, symbols_dir = os.path.join(out, "gen"), os.path.join(out, "symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    apk = os.path.join(out, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk, "--min-sdk-version", "21",
               "-S", os.path.join(project, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", os.path.join(out, "assets"), "--output-text-symbols", symbols_dir]
    subprocess.run(command, check=True)

    app_symbols = read_symbols(os.path.join(symbols_dir, "R.txt"))
    sources = [os.path.join(gen, APP_PACKAGE.replace(".", "/"), "R.java")]
    for package, own in lib_symbols.items():
        if package != APP_PACKAGE:
            sources.append(write_r(package, own, app_symbols, gen))
    subprocess.run(["javac", "--release", "8", "-nowarn", "-d", classes] + sources, check=True)

    for jar in glob.glob(os.path.join(out, "kotlin-plugins", "*.jar")):
        unshaded = jar + ".tmp"
        with zipfile.ZipFile(jar) as src, zipfile.ZipFile(unshaded, "w", zipfile.ZIP_DEFLATED) as dst:
            for item in src.infolist():
                body = src.read(item.filename)
                if item.filename.endswith(".class"):
                    body = rewrite_class(body, UNSHADE)
                dst.writestr(item.filename, body)
        os.replace(unshaded, jar)

    config = os.path.join(project, "target/test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (manifest, apk, os.path.join(out, "assets"), APP_PACKAGE))


if __name__ == "__main__":
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))

#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
class paths, and makes the R classes and the resource apk with Debian's aapt (v1).

usage: android_resources.py <target dir> <project dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = os.path.abspath(sys.argv[1])
BASE = os.path.abspath(sys.argv[2])
MAIN = os.path.join(BASE, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OWN_PACKAGES = ["com.dorlero.android.lib.template", "com.dorlero.android.lib.template.gawe",
                "com.dorlero.android.lib.permissionrequester"]
APP_PACKAGE = "com.dorlero.android.app.gawehaja"


def unpack(aar, classes_dir):
    """Unzips one AAR once, and its classes.jar and libs/*.jar into classes_dir."""
    out = os.path.join(TARGET, "aar-unpacked", os.path.basename(aar)[:-4])
    if not os.path.exists(os.path.join(out, ".done")):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if not name.startswith("META-INF/") or name.startswith("META-INF/services/"):
                            z.extract(name, classes_dir)
        fix_resources(os.path.join(out, "res"))
        open(os.path.join(out, ".done"), "w").close()
    return out


def fix_resources(res):
    """Rewrites the aapt2-only syntax of an AAR's resources into what aapt v1 reads."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = text
        if "/layout" in f:
            new = new.replace('"@id/', '"@+id/')
        if "/values" in f:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def framework_stub():
    """A two-entry framework stub that gives android:lStar (API 31) its public id."""
    d = os.path.join(TARGET, "framework-stub")
    apk = os.path.join(d, "stub.apk")
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, "res", "values", "attrs.xml"), "w").write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x0101055c"/>\n</resources>\n')
    subprocess.check_call(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                           "-S", os.path.join(d, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    res_dirs, assets, packages = [], [], []
    for aar in main_aars:
        out = unpack(aar, classes)
        rtxt = os.path.join(out, "R.txt")
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        if os.path.isdir(os.path.join(out, "assets")):
            assets.append(os.path.join(out, "assets"))
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read())
            packages.append(m.group(1))
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in names:
            unpack(aar, test_classes)

    merged_assets = os.path.join(TARGET, "merged-assets")
    shutil.rmtree(merged_assets, ignore_errors=True)
    for a in assets + [os.path.join(MAIN, "assets")]:
        if os.path.isdir(a):
            shutil.copytree(a, merged_assets, dirs_exist_ok=True)
    os.makedirs(merged_assets, exist_ok=True)

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK, "-I", framework_stub(),
           "-S", os.path.join(MAIN, "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    extra = sorted(set(packages + OWN_PACKAGES) - {APP_PACKAGE})
    cmd += ["-A", merged_assets, "-J", gen, "--custom-package", APP_PACKAGE,
            "--extra-packages", ":".join(extra), "-F", apk]
    aapt = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    sys.stderr.write("".join(l + "\n" for l in aapt.stdout.splitlines()
                             if "ResourceType W" not in l and "nothing matches overlay" not in l))
    if aapt.returncode:
        sys.exit(aapt.returncode)
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(java, encoding="utf-8").read()
        open(java, "w", encoding="utf-8").write(re.sub(r"/\*\*.*?\*/\s*", "", text, flags=re.S))

    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=%s\n" % (os.path.join(MAIN, "AndroidManifest.xml"), apk,
                                                 merged_assets, APP_PACKAGE))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
target/aar (main) and target/aar-test (test only), packages src/main/res with their res by
Debian's aapt, checks the ids against the committed R.java and writes Robolectric's
test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar, classes, res_dirs, packages):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                jar = os.path.join(T, "aar-jars", name + "-" + n.replace("/", "-"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(n))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [c for c in j.namelist() if not c.startswith("META-INF/") or c.endswith(".kotlin_module")])
        names = z.namelist()
        if "R.txt" in names and z.read("R.txt").strip():
            packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            root = os.path.join(T, "aar-res", name)
            for n in res:
                text = z.read(n)
                if n.endswith(".xml"):
                    # aapt 1 rejects <id name=.../>; framework-res (API 29) has no android:lStar.
                    text = re.sub(rb"<id name=(\"[^\"]*\")\s*/>", rb'<item type="id" name=\1/>', text)
                    text = re.sub(rb'\s*android:lStar="[^"]*"', b"", text)
                    text = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b"", text)
                p = os.path.join(root, n)
                os.makedirs(os.path.dirname(p), exist_ok=True)
                with open(p, "wb") as f:
                    f.write(text)
            res_dirs.append(os.path.join(root, "res"))


def ids(text):
    return dict(re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", text))


def main():
    shutil.rmtree(os.path.join(T, "aar-res"), ignore_errors=True)
    res_dirs, packages = [], []
    main_aars = sorted(os.listdir(os.path.join(T, "aar")))
    for a in main_aars:
        unpack(os.path.join(T, "aar", a), os.path.join(T, "classes"), res_dirs, packages)
    for a in sorted(os.listdir(os.path.join(T, "aar-test"))):
        if a not in main_aars:
            unpack(os.path.join(T, "aar-test", a), os.path.join(T, "test-classes"), res_dirs, packages)

    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-S", "src/main/res"] + [a for d in res_dirs for a in ("-S", d)] + [
           "-I", FRAMEWORK, "-A", os.path.join(T, "assets"), "-F", os.path.join(T, "resources.apk"), "-J", gen]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)

    # aapt's app R.java is dropped: the committed one is compiled. Their ids must agree.
    app_r = os.path.join(gen, "com", "evleza", "mobi", "R.java")
    made = ids(open(app_r).read())
    committed = {k: hex(int(v)) for k, v in ids(open("src/main/java/com/evleza/mobi/R.java").read()).items()}
    wrong = {k: (v, made.get(k)) for k, v in committed.items() if made.get(k) != v}
    if wrong:
        sys.exit("aapt's ids differ from R.java (committed, aapt): %s" % wrong)
    os.remove(app_r)

    conf = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.evleza.mobi\n"
                % (os.path.abspath("src/main/AndroidManifest.xml"), os.path.join(T, "resources.apk"), os.path.join(T, "assets")))


main()

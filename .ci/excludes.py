#!/usr/bin/env python3
"""Recomputes the compiler-excludes list of pom.xml: the source files that don't compile yet.

Compiles every source with javac against the build's classpath, drops the files that report
errors, and repeats until the rest compiles. Without --write it only prints the files and
their first errors; --write puts the list into pom.xml; --check fails when the pom's list
differs from the computed one (a file that compiles is listed, or one that doesn't isn't).
--once stops after the first javac pass (every file's own errors); other arguments keep
the report to paths that contain them.
"""
import os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs/java"]
ROOT = subprocess.run(["git", "rev-parse", "--show-toplevel"], capture_output=True, text=True).stdout.strip() or "."
os.chdir(ROOT)


def classpath():
    out = os.path.join(tempfile.gettempdir(), "telrenor-cp.txt")
    if os.path.exists(out) and os.path.getmtime(out) > os.path.getmtime("pom.xml"):
        with open(out) as f:
            return f.read().strip()
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + out],
                   check=True, stdout=subprocess.DEVNULL)
    with open(out) as f:
        return f.read().strip()


def sources():
    files = {}
    for root in ROOTS:
        for d, _, names in os.walk(root):
            for n in names:
                if n.endswith(".java"):
                    p = os.path.join(d, n)
                    files[p] = os.path.relpath(p, root)
    return files


def compile_all(cp, files):
    errors = {}
    with tempfile.TemporaryDirectory() as out:
        argfile = os.path.join(out, "files.txt")
        with open(argfile, "w") as f:
            f.write("\n".join(files))
        r = subprocess.run(["javac", "-d", out, "-cp", cp, "-proc:none", "-nowarn", "-encoding", "UTF-8",
                            "--release", "17", "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW",
                            "@" + argfile], capture_output=True, text=True)
    for line in r.stdout.splitlines() + r.stderr.splitlines():
        m = re.match(r"^(.*\.java):(\d+): error: (.*)$", line)
        if m:
            errors.setdefault(os.path.normpath(m.group(1)), []).append(m.group(2) + ": " + m.group(3))
    if r.returncode != 0 and not errors:
        sys.exit("javac failed without file errors:\n" + r.stderr[-3000:])
    return errors


def main():
    cp = classpath()
    allfiles = sources()
    building = sorted(allfiles)
    excluded, first = {}, None
    while building:
        errors = compile_all(cp, building)
        if first is None:
            first = errors
        for p, e in errors.items():
            excluded[p] = e
        if not errors or "--once" in sys.argv:
            break
        building = [p for p in building if p not in errors]
    names = sorted(set(allfiles[p] for p in excluded))
    if "--write" in sys.argv:
        with open("pom.xml") as f:
            pom = f.read()
        block = "".join("            <exclude>%s</exclude>\n" % n for n in names)
        pom = re.sub(r"(<!-- BEGIN EXCLUDES -->\n)(.*?)(\s*<!-- END EXCLUDES -->)",
                     lambda m: m.group(1) + block.rstrip("\n") + ("\n" if not block else "") + m.group(3)
                     if block else m.group(1).rstrip("\n") + m.group(3), pom, flags=re.S)
        with open("pom.xml", "w") as f:
            f.write(pom)
    elif "--check" in sys.argv:
        with open("pom.xml") as f:
            listed = sorted(re.findall(r"<exclude>(.*?)</exclude>", f.read()))
        if listed != names:
            print("compiler excludes differ from what compiles:")
            for n in sorted(set(listed) - set(names)):
                print("  listed but compiles:", n)
            for n in sorted(set(names) - set(listed)):
                print("  fails but not listed:", n)
            sys.exit(1)
    else:
        only = [a for a in sys.argv[1:] if not a.startswith("--")]
        for p in sorted(excluded):
            if only and not any(o in p for o in only):
                continue
            print(p)
            for e in excluded[p][:3]:
                print("    " + e)
    print("%d of %d sources excluded" % (len(names), len(allfiles)))


if __name__ == "__main__":
    main()

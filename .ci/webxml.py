#!/usr/bin/env python3
"""Writes the servlet, filter and SOAP part of src/main/webapp/WEB-INF/web.xml.

The table of servlets is .ci/servlets.txt; the filters are listed below. A project class is
mapped only when its .java exists and is not in pom.xml's compiler excludes, so Jetty never
meets a class missing from the build. Rerun it whenever the excludes list changes:
    python3 .ci/webxml.py           # rewrites the block between the GENERATED markers
    python3 .ci/webxml.py --check   # fails when web.xml differs from what it would write
"""
import os, re, subprocess, sys

ROOT = subprocess.run(["git", "rev-parse", "--show-toplevel"], capture_output=True, text=True).stdout.strip() or "."
os.chdir(ROOT)
WEBXML = "src/main/webapp/WEB-INF/web.xml"
SOAP_IMPL = "net.telrenor.servlets.soap.recallchek.SubmitPropertyImpl"
SOAP_URL = "/recallchek/integration/soap/SubmitProperty"

# Filters in chain order: class under net.telrenor.filters, then its URL patterns.
FILTERS = [
    ("Redirect", ["/contactus.fjsp", "/signup.fjsp", "/isg/forgotpassword.fjsp", "/ForgotPassword.fjsp",
                  "/isg/inspectors/recallchek/UploadProperty.fjsp", "/recallchek/AcceptTerms"]),
    ("Redirects", ["/SubmitClaim"]),
    ("IPlayerRewrite", ["/iplayerhd/*"]),
    ("CompanyTracking", ["/Signup", "/Signup.fjsp", "/isg/signup/*", "/recallchek/consumers/*"]),
    ("SetUserInfo", ["/isg/*", "/LoginRouting"]),
    ("InspectorFilter", ["/isg/inspectors/*"]),
    ("CompanyLookupFilter", ["/isg/employees/ManageCompany", "/isg/employees/AddProperty",
                             "/isg/employess/ManageCompanyAvailableLeadRecipients", "/isg/employees/ManageBillingSettings",
                             "/isg/employees/PrePaidPurchase", "/isg/employees/ManageTrialPeriod",
                             "/isg/employees/billing/CreateInvoice", "/isg/employees/GetPdf", "/isg/employees/GetFlier",
                             "/isg/employees/recallchek/ShowReport"]),
]


def excluded():
    pom = open("pom.xml").read()
    return set(re.findall(r"<exclude>([^<]+)</exclude>", pom))


def builds(fqcn, excl):
    if not fqcn.startswith("net."):
        return True  # a library class
    path = fqcn.replace(".", "/") + ".java"
    return path not in excl and any(os.path.exists(os.path.join(r, path)) for r in ("src/main/java", "stubs/java"))


def servlets():
    for line in open(".ci/servlets.txt"):
        f = line.split()
        if not f or f[0].startswith("#"):
            continue
        cls = f[0] if "." in f[0] else "net.telrenor.servlets." + f[0].replace("/", ".")
        urls = [u for u in f[1:] if u.startswith("/")] or ["/isg/" + f[0]]
        roles = [r for x in f[1:] if x.startswith("roles=") for r in x[6:].split(",")]
        load = "".join("<load-on-startup>%s</load-on-startup>" % x[16:] for x in f[1:] if x.startswith("load-on-startup="))
        yield cls, urls, roles, load


def block():
    excl = excluded()
    out, skipped = [], []
    for name, urls in FILTERS:
        cls = "net.telrenor.filters." + name
        if not builds(cls, excl):
            skipped.append(cls)
            continue
        out.append("  <filter><filter-name>%s</filter-name><filter-class>%s</filter-class></filter>" % (cls, cls))
        out.append("  <filter-mapping><filter-name>%s</filter-name>%s</filter-mapping>"
                   % (cls, "".join("<url-pattern>%s</url-pattern>" % u for u in urls)))
    constraints, mapped = [], set()
    for cls, urls, roles, load in servlets():
        if roles:
            constraints.append("  <security-constraint><web-resource-collection><web-resource-name>%s</web-resource-name>%s"
                               "</web-resource-collection><auth-constraint>%s</auth-constraint></security-constraint>"
                               % (cls.rsplit(".", 1)[1], "".join("<url-pattern>%s</url-pattern>" % u for u in urls),
                                  "".join("<role-name>%s</role-name>" % r for r in roles)))
        if cls == SOAP_IMPL:
            continue
        if not builds(cls, excl):
            skipped.append(cls)
            continue
        if cls not in mapped:  # a class on several lines (URLs with and without roles) is one servlet
            out.append("  <servlet><servlet-name>%s</servlet-name><servlet-class>%s</servlet-class>%s</servlet>" % (cls, cls, load))
            mapped.add(cls)
        out.append("  <servlet-mapping><servlet-name>%s</servlet-name>%s</servlet-mapping>"
                   % (cls, "".join("<url-pattern>%s</url-pattern>" % u for u in urls)))
    ws = "com.sun.xml.ws.transport.http.servlet."
    if builds(SOAP_IMPL, excl):
        out.append("  <listener><listener-class>%sWSServletContextListener</listener-class></listener>" % ws)
        out.append("  <servlet><servlet-name>%s</servlet-name><servlet-class>%sWSServlet</servlet-class></servlet>" % (SOAP_IMPL, ws))
        out.append("  <servlet-mapping><servlet-name>%s</servlet-name><url-pattern>%s</url-pattern></servlet-mapping>"
                   % (SOAP_IMPL, SOAP_URL))
    else:
        skipped.append(SOAP_IMPL)
    return "\n".join(out + constraints), skipped


def main():
    text = open(WEBXML).read()
    body, skipped = block()
    new = re.sub(r"(<!-- BEGIN GENERATED[^\n]*\n).*?(  <!-- END GENERATED)",
                 lambda m: m.group(1) + body + ("\n" if body else "") + m.group(2), text, flags=re.S)
    print("%d classes not mapped (not in the build)" % len(skipped), file=sys.stderr)
    if "-v" in sys.argv:
        print("\n".join(skipped), file=sys.stderr)
    if "--check" in sys.argv:
        sys.exit(0 if new == text else "web.xml differs from python3 .ci/webxml.py")
    with open(WEBXML, "w") as f:
        f.write(new)


main()

#!/usr/bin/env bash
# Stand-in for Technic's download site: builds the stand-in launcher jar, prints its sha256 and
# serves it at http://127.0.0.1:8000/TechnicLauncher.jar with Python's http.server.
set -e; cd "$(dirname "$0")"; d=$(mktemp -d); mkdir -p site
javac -d "$d" TechnicLauncherStandIn.java
jar --create --file site/TechnicLauncher.jar --main-class TechnicLauncherStandIn -C "$d" .
sha256sum site/TechnicLauncher.jar
exec python3 -m http.server 8000 --bind 127.0.0.1 --directory site

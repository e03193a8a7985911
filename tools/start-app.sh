#!/usr/bin/env bash
# Starts the app as a user would, under Robolectric: the content server stand-in in the background
# (waits until it answers on 127.0.0.1:8765, the address res/raw/application_settings.xml names),
# then the app's launcher activity until the home collection's cards are shown (at most 60 s).
# Prints the texts the screen shows and writes target/start-app.png; stops the server at the end.
#   bash tools/start-app.sh              the app
#   bash tools/start-app.sh preflight    the preflight flavour (its sign-in screen), target/start-preflight.png
set -euo pipefail
cd "$(dirname "$0")/.."
runner=StartApp
[ "${1:-}" = preflight ] && runner=StartPreflight
mkdir -p target
if curl -s -o /dev/null "http://127.0.0.1:8765/"; then echo "127.0.0.1:8765 is in use already: stop that first"; exit 1; fi
mvn -q compile exec:java -Dexec.mainClass=contentserver.ContentServer > target/contentserver.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null || true' EXIT
for i in $(seq 1 180); do
  curl -s -o /dev/null "http://127.0.0.1:8765/configuration/1?role=viewer" && break
  kill -0 $server 2>/dev/null || { cat target/contentserver.log; echo "the content server did not start"; exit 1; }
  sleep 1
done
# the preflight flavour's resources and manifest, beside the build's (the server's build made the rest)
[ $runner = StartPreflight ] && bash tools/android-resources.sh preflight
mvn -q test -Dtest=$runner -Dsurefire.failIfNoSpecifiedTests=false

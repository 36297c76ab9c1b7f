#!/usr/bin/env bash
# Starts the server stub with the seed, then the app under Robolectric (its host) through
# StartExample: sign-in, fetch, and a print of the rows the app stored. Stops the stub at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/server.py stubs/seed.json &
stub=$!
trap 'kill $stub' EXIT
until python3 -c 'import socket; socket.create_connection(("127.0.0.1", 8765), 1)' 2>/dev/null; do kill -0 $stub; sleep 0.2; done
mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false "$@"

#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-ins: opens the manifest's launcher activity,
# prints the texts on its screen and saves the screen to target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt >/dev/null
fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[Robolectric\] WARN\|^Invalid ID'

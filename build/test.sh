#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests on a clean checkout; installs Debian's aapt
# (aapt2 links the resources) when it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt >/dev/null
fi
mvn -B -ntp test "$@" 2>&1 | grep -v "^\[Robolectric\] WARN\|^Invalid ID"; exit "${PIPESTATUS[0]}"

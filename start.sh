#!/usr/bin/env bash
# Starts the app on this machine: builds it if needed, starts the hosts (the API/file server replacement,
# Debian's mosquitto with the OTT box stand-in, the game server stand-in), runs the app under Robolectric
# from its launcher (IntroActivity, then HomeActivity), writes a screenshot of the home screen and prints
# the screens reached.   Usage: ./start.sh [screenshot.png]   (default target/start/home.png)
set -euo pipefail
cd "$(dirname "$0")"
shot="$(realpath -m "${1:-target/start/home.png}")"
mvn -B -ntp -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false -Dkaraoke.screenshot="$shot" \
  | grep -E "^screen reached" || true
test -s "$shot" && echo "screenshot: $shot"

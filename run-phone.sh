#!/usr/bin/env bash
# Builds the game, starts the stand-in servers of stubs/, then opens the game from CatFlaps.jad in
# MicroEmulator's phone window (under Xvfb where there is no display). The servers stop with it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy-dependencies -DincludeGroupIds=org.microemu
lib=target/dependency
java -cp target/test-classes LicenseServer &
java -cp target/test-classes ScoreServer &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
# The stand-in for the phone's text messaging comes before microemu-jsr-120, which has a class of
# the same name.
phone=(java -cp "$lib/microemulator-2.0.4.jar:target/test-classes:$lib/microemu-jsr-120-2.0.3.jar" org.microemu.app.Main CatFlaps.jad)
if [ -n "${DISPLAY:-}" ]; then "${phone[@]}"; else xvfb-run -a -s "-screen 0 800x600x24" "${phone[@]}"; fi

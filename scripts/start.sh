#!/usr/bin/env bash
# Starts the app in Robolectric and prints the home screen; "scripts/start.sh About" taps that entry.
cd "$(dirname "$0")/.." || exit 1
exec mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
  -Dexec.mainClass=org.junit.runner.JUnitCore -Dexec.args=com.mivorio.dev729177.app810913.AppStart \
  -Dexec.classpathScope=test -Drobolectric.usePreinstrumentedJars=false -Dentry="${1:-}"

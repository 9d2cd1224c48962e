#!/bin/sh
# Builds the game and starts it in MicroEmulator's window on a 128x128 screen, together with the
# stand-in level server (stubs/LevelServer.java) that the emulator reaches as its HTTP proxy.
set -e
cd "$(dirname "$0")"
PORT=${LEVEL_SERVER_PORT:-8765}
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp target/classes LevelServer "$PORT" stubs/packs &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --resizableDevice 128 128 HostGame

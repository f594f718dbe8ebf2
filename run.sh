#!/bin/sh
# Builds the MIDlet, starts the stand-in news server and runs the MIDlet in MicroEmulator.
# Under Xvfb where there is no display: xvfb-run -s "-screen 0 640x800x24" ./run.sh
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q package -DskipTests -Dserver.host=localhost:$PORT
java -cp target/classes stubserver.NewsServer "$PORT" stubs/server/news.data &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -cp "$(cat target/emulator.classpath):target/classes" org.microemu.app.Main \
  --impl com.siemens.mp.io.file.SiemensFileSystem --appclassloader relaxed target/newsreader.jad

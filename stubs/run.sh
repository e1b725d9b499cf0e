#!/usr/bin/env bash
# Starts Sysalia here, on Linux, with its stand-ins: a display (Xvfb and a tray, when there is
# none), the stand-in backend (stubs/server), the Windows host libraries (stubs/windows), the
# stand-in microphone (stubs/microphone) serving a WAV, and the app pointed at all of them.
#
#   bash stubs/run.sh [--wav FILE.wav] [--text-window] [app arguments, e.g. --cli FILE.wav | --sync-smoke | --ui]
#
# Without --wav, espeak-ng speaks a short sentence into a WAV. --text-window also starts the stand-in
# text window (stubs/textwindow), a field to dictate into whose text the user32 stand-in reads. Settings (env): SYSALIA_PORT (54321),
# SYSALIA_RUN_DIR (/tmp/sysalia-run: server data, app data, logs), DISPLAY (else Xvfb :5),
# DICTATE_TEST_EMAIL / DICTATE_TEST_PASSWORD (for --cli and --sync-smoke).
# A registered hotkey is pressed with: echo "6 0x44" > $SYSALIA_RUN_DIR/hotkeys   (Ctrl+Shift+D)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
port=${SYSALIA_PORT:-54321}
run=${SYSALIA_RUN_DIR:-/tmp/sysalia-run}
mkdir -p "$run"

need=()
for p in Xvfb:xvfb xdotool:xdotool trayer:trayer ffmpeg:ffmpeg espeak-ng:espeak-ng gcc:gcc; do
  command -v "${p%%:*}" >/dev/null || need+=("${p#*:}")
done
dpkg -s libx11-dev libxfixes-dev >/dev/null 2>&1 || need+=(libx11-dev libxfixes-dev)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

wav=""
text_window=""
while [ $# -gt 0 ]; do
  case "$1" in
    --wav) wav=$2; shift 2 ;;
    --text-window) text_window=1; shift ;;
    *) break ;;
  esac
done
if [ -z "$wav" ]; then
  wav=$run/spoken.wav
  espeak-ng -s 130 -g 40 -w "$wav" "Please send the quarterly report to the team by Friday."
fi

if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:5
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb :5 -screen 0 1600x1000x24 >"$run/xvfb.log" 2>&1 &
    sleep 1
  fi
fi
pgrep -x trayer >/dev/null || { trayer --edge top --align right --widthtype request --height 24 >"$run/trayer.log" 2>&1 & sleep 1; }

bash "$root/stubs/windows/build.sh"
if [ -n "$text_window" ]; then
  bash "$root/stubs/textwindow/build.sh"
  "$root/stubs/textwindow/build/textwindow" >"$run/textwindow.log" 2>&1 &
fi
bash "$root/stubs/microphone/build.sh"
[ -f "$root/stubs/server/target/standin-server.jar" ] || mvn -q -f "$root/stubs/server/pom.xml" package
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
  java -jar "$root/stubs/server/target/standin-server.jar" --port "$port" --data "$run/server-data" >"$run/server.log" 2>&1 &
  for _ in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
fi

(cd "$root" && mvn -q -B -DskipTests package && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$run/classpath.txt")

export SUPABASE_URL=http://127.0.0.1:$port
export SUPABASE_ANON_KEY=${SUPABASE_ANON_KEY:-standin-anon-key}
export SONIOX_WS_URL=ws://127.0.0.1:$port/soniox
export SYSALIA_DATA_DIR=$run/app-data
export USER32_STANDIN_HOTKEY_FIFO=$run/hotkeys
export ADVAPI32_STANDIN_FILE=$run/registry.txt
export SYSALIA_FFMPEG=$(command -v ffmpeg)
# The StdCall shadow goes before the JNA jar; the libraries are found through jna.library.path.
exec java -Djna.library.path="$root/stubs/windows/build" \
  -Dsysalia.mic.wav="$wav" \
  -Djpackage.app-path=/opt/Sysalia/Sysalia.exe \
  -cp "$root/stubs/windows/build/shadow:$root/stubs/microphone/build:$root/target/classes:$(cat "$run/classpath.txt")" \
  ai.sysalia.windows.MainKt "$@"

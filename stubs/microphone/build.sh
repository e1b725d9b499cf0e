#!/usr/bin/env bash
# Builds the stand-in microphone (a Java Sound MixerProvider) into stubs/microphone/build.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/build/META-INF/services"
javac -d "$here/build" "$here/src/sysalia/standin/WavMixerProvider.java"
cp "$here/src/META-INF/services/javax.sound.sampled.spi.MixerProvider" "$here/build/META-INF/services/"

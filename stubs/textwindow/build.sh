#!/usr/bin/env bash
# Builds the stand-in text window (textwindow.c, an Xlib program; runs on this machine only) into
# stubs/textwindow/build/textwindow.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$here/build"
gcc -O2 -Wall -o "$here/build/textwindow" "$here/textwindow.c" -lX11

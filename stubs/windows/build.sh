#!/usr/bin/env bash
# Builds the Windows host stand-ins into stubs/windows/build: the five libraries JNA loads and the
# StdCall shadow class. Linux runs on this machine only.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$here/build
mkdir -p "$out/shadow"
gcc -shared -fPIC -O2 -o "$out/libuser32.so" "$here/user32.c" -lX11 -lXfixes -lpthread
for lib in kernel32:kernel32 crypt32:Crypt32 advapi32:Advapi32 dwmapi:dwmapi; do
  gcc -shared -fPIC -O2 -o "$out/lib${lib#*:}.so" "$here/${lib%%:*}.c"
done
javac -d "$out/shadow" "$here/shadow/com/sun/jna/win32/StdCall.java"

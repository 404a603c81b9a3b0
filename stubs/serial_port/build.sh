#!/usr/bin/env bash
# Builds the stand-in libserial_port.so with this machine's gcc for this machine's arch.
# Usage: build.sh <output dir> [java home]; java home defaults to $JAVA_HOME, else the one of javac.
set -euo pipefail
out=$1
jh=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" \
  -o "$out/libserial_port.so" "$(dirname "$0")/serial_port.c"

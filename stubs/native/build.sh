#!/bin/sh
# Builds the replacement of the native library (ems-lib.c beside this file) into <repo root>/libems-lib.so,
# where de.priritor.EMSLIB looks for it when java runs in the repo root.
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
jh=${JAVA_HOME:-}
if [ -z "$jh" ] || [ ! -f "$jh/include/jni.h" ]; then
	jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")
fi
if [ ! -f "$jh/include/jni.h" ]; then
	jh=$(dirname "$(dirname "$(ls /usr/lib/jvm/*/include/jni.h | head -1)")")
fi
gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" -o "$root/libems-lib.so" "$here/ems-lib.c"

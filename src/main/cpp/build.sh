#!/usr/bin/env bash
# Builds the native layer for this machine into OUTDIR (bash src/main/cpp/build.sh OUTDIR):
#   libndi.so           stand-in for the NDI SDK (stubs/ndi/ndi_sdk.c)
#   libndi_advanced.so  stand-in for the NDI Advanced SDK (stubs/ndi/ndi_advanced.c)
#   libndi_bridge.so    NativeYuv and NativeNdi, linked with libndi.so
#   libndi_hx.so        NativeNdiHx, linked with libndi_advanced.so
# The bridges find their SDK library beside them (rpath $ORIGIN), so OUTDIR alone goes on
# java.library.path. Plain C with gcc, for whatever processor this machine has.
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
out=$1
cpp=$(cd "$(dirname "$0")" && pwd)
stubs=$(cd "$cpp/../../../stubs/ndi" && pwd)

if [ -z "${JAVA_HOME:-}" ]; then
    javac=$(command -v javac) || { echo "build.sh: no JAVA_HOME and no javac on PATH" >&2; exit 1; }
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    echo "build.sh: no jni.h under $JAVA_HOME/include" >&2
    exit 1
fi

mkdir -p "$out"
flags=(-O2 -fPIC -shared -std=c11 -Wall -Wextra -pthread)
jni=(-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
bridge_link=(-L"$out" -Wl,-rpath,'$ORIGIN')

gcc "${flags[@]}" "$stubs/ndi_sdk.c" -o "$out/libndi.so"
gcc "${flags[@]}" "$stubs/ndi_advanced.c" -o "$out/libndi_advanced.so"
gcc "${flags[@]}" "${jni[@]}" -I"$stubs" \
    "$cpp/native_yuv.c" "$cpp/yuv_convert.c" "$cpp/ndi_bridge.c" \
    "${bridge_link[@]}" -lndi -o "$out/libndi_bridge.so"
gcc "${flags[@]}" "${jni[@]}" -I"$stubs" \
    "$cpp/ndi_hx.c" \
    "${bridge_link[@]}" -lndi_advanced -o "$out/libndi_hx.so"

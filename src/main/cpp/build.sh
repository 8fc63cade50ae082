#!/usr/bin/env bash
# Builds the native layer for this machine into OUTDIR (bash src/main/cpp/build.sh OUTDIR [SDKS]).
# With SDKS "stand-in", the default, the bridges build against the NDI SDKs' stand-ins of stubs/ndi:
#   libndi.so           stand-in for the NDI SDK (stubs/ndi/ndi_sdk.c)
#   libndi_advanced.so  stand-in for the NDI Advanced SDK (stubs/ndi/ndi_advanced.c)
#   libndi_bridge.so    NativeYuv and NativeNdi, linked with libndi.so
#   libndi_hx.so        NativeNdiHx, linked with libndi_advanced.so
# With SDKS "none" they build without the SDKs, which leave OUTDIR: libndi_bridge.so converts
# frames and sends nothing (NativeNdi.sdkCompiledIn() is false), libndi_hx.so opens no sender
# (NativeNdiHx.available() is false).
# The bridges find their SDK library beside them (rpath $ORIGIN), so OUTDIR alone goes on
# java.library.path. Plain C with gcc, for whatever processor this machine has.
set -euo pipefail

if [ $# -lt 1 ] || [ $# -gt 2 ] || { [ $# -eq 2 ] && [ "$2" != stand-in ] && [ "$2" != none ]; }; then
    echo "usage: $0 OUTDIR [stand-in|none]" >&2
    exit 2
fi
out=$1
sdks=${2:-stand-in}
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
bridge=()
hx=()
if [ "$sdks" = stand-in ]; then
    gcc "${flags[@]}" "$stubs/ndi_sdk.c" -o "$out/libndi.so"
    gcc "${flags[@]}" "$stubs/ndi_advanced.c" -o "$out/libndi_advanced.so"
    link=(-I"$stubs" -L"$out" -Wl,-rpath,'$ORIGIN')
    bridge=(-DNDI_SDK "${link[@]}" -lndi)
    hx=(-DNDI_ADVANCED_SDK "${link[@]}" -lndi_advanced)
else
    rm -f "$out/libndi.so" "$out/libndi_advanced.so"
fi
gcc "${flags[@]}" "${jni[@]}" "$cpp/native_yuv.c" "$cpp/yuv_convert.c" "$cpp/ndi_bridge.c" \
    "${bridge[@]}" -o "$out/libndi_bridge.so"
gcc "${flags[@]}" "${jni[@]}" "$cpp/ndi_hx.c" "${hx[@]}" -o "$out/libndi_hx.so"

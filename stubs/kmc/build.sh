#!/bin/sh
# Builds the stand-ins for the native key-management libraries (see kmc_store.c) into
# stubs/kmc/target: libomm_kmca.so (KMCA, bound through JNA by the rest agent) and
# libjkmccrypto.so (JNI of com.huawei.kmc.crypto.KmcCryptoImpl). Needs gcc, libssl-dev and a JDK.
# "build.sh install" also puts them where the code loads them from (as root):
#   /opt/dfv/oam/rest/RestConvert/kmclib/{libomm_kmca,libjkmccrypto,libcrypto}.so  (KmcCryptoBuilder, System.load)
#   /usr/local/lib/libomm_kmca.so, then ldconfig                                 (Native.load("omm_kmca"))
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/target"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cflags="-O2 -Wall -fPIC -shared -fvisibility=hidden -I$here -I$java_home/include -I$java_home/include/linux"
mkdir -p "$out"
gcc $cflags -Wl,-soname,libomm_kmca.so -o "$out/libomm_kmca.so" "$here/omm_kmca.c" "$here/kmc_store.c" -lcrypto -lpthread
gcc $cflags -Wl,-soname,libjkmccrypto.so -o "$out/libjkmccrypto.so" "$here/jkmccrypto.c" "$here/kmc_store.c" -lcrypto -lpthread
if [ "$1" = install ]; then
    lib=/opt/dfv/oam/rest/RestConvert/kmclib
    mkdir -p "$lib"
    install -m 0755 "$out/libomm_kmca.so" "$out/libjkmccrypto.so" "$lib/"
    ln -sf "$(readlink -f "$(gcc -print-file-name=libcrypto.so)")" "$lib/libcrypto.so"
    ln -sf "$lib/libomm_kmca.so" /usr/local/lib/libomm_kmca.so
    ldconfig
fi

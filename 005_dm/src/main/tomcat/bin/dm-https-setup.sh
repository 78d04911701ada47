#!/bin/sh
# Makes the key material of one run of this Tomcat and writes it into conf/server.xml:
#  - CrtHardCode (kept once made): a small self-made certificate, as the comma-separated byte list
#    that BuildHardCode reads; Http11ProtocolWithKeystore takes its AES key from it.
#  - a keystore for the HTTPS connector, handed to CertReplaceUtilForWindows, which copies it into
#    conf/ and writes keystoreFile and the encrypted keystorePass (iv.cfg beside CrtHardCode).
# Both key files are read from the working directory, so Tomcat starts from this bin/ folder.
# Usage: bin/dm-https-setup.sh [keystore password, 6 characters or more]
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$base/bin"
pass=${1:-$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
if [ ! -s CrtHardCode ]; then
    keytool -genkeypair -keyalg EC -groupname secp256r1 -alias hardcode -dname CN=dm-hardcode \
        -validity 3650 -keystore "$work/hardcode.p12" -storepass "$pass" 2>/dev/null
    keytool -exportcert -alias hardcode -keystore "$work/hardcode.p12" -storepass "$pass" 2>/dev/null \
        | od -An -v -td1 | tr -s ' \n' ',,' | sed 's/^,//; s/,$//' > CrtHardCode
fi
keytool -genkeypair -keyalg RSA -keysize 2048 -alias tomcat -dname CN=localhost \
    -ext san=ip:127.0.0.1,dns:localhost -validity 825 \
    -keystore "$work/dm.keystore" -storepass "$pass" 2>/dev/null
# CertReplaceUtilForWindows reads from the console only: script gives it a terminal.
printf '%s\n%s\n%s\n' "$work/dm.keystore" "$pass" "$pass" \
    | script -qec "java -Dcatalina.home='$base' -cp '$base/lib/*:$base/bin/tomcat-juli.jar' com.huawei.dm.CertReplaceUtilForWindows" /dev/null \
    > "$work/out.txt"
grep -q 'keystoreFile="conf/dm.keystore"' "$base/conf/server.xml" || { cat "$work/out.txt"; exit 1; }
echo "HTTPS key material written to $base/conf/server.xml"

#!/bin/sh
# Makes the HTTPS key material of this Tomcat base and writes it into conf/server.xml's connector
# (com.huawei.restagent.protocol.RestagentHttp11Protocol):
#  - conf/restagent.p12: a PKCS12 keystore with a self-made certificate for 127.0.0.1 (keytool);
#  - keystorePass: its password as PasswordMain encrypts it with the key-management library
#    (libomm_kmca.so), whose key files are this base's kmc/ (catalina.home), as the connector reads them.
# Run it again to replace both. Uses $JAVA_HOME/bin when JAVA_HOME is set.
# Usage: bin/restagent-https-setup.sh [keystore password, 6 characters or more]
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
pass=${1:-$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')}
jdk=${JAVA_HOME:+$JAVA_HOME/bin/}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
"${jdk}keytool" -genkeypair -keyalg EC -groupname secp256r1 -alias tomcat -dname CN=localhost \
    -ext san=ip:127.0.0.1 -validity 825 -storetype PKCS12 \
    -keystore "$work/restagent.p12" -storepass "$pass" 2>/dev/null
cipher=$(printf 'strSrc:%s encType:encrypt\n' "$pass" \
    | "${jdk}java" -Dcatalina.home="$base" -Dcatalina.base="$base" -cp "$base/lib:$base/lib/*" \
        com.huawei.restagent.protocol.PasswordMain | tail -n 1)
[ -n "$cipher" ] || { echo "no cipher text from PasswordMain (see logs/restagent-protocol.log)" >&2; exit 1; }
mv "$work/restagent.p12" "$base/conf/restagent.p12"
sed -i -e 's|keystoreFile="[^"]*"|keystoreFile="conf/restagent.p12"|' \
    -e "s|keystorePass=\"[^\"]*\"|keystorePass=\"$cipher\"|" "$base/conf/server.xml"
grep -q "keystorePass=\"$cipher\"" "$base/conf/server.xml"
echo "HTTPS key material written to $base/conf/server.xml"

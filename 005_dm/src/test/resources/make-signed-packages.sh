#!/bin/sh
# Makes a CA of its own as the deployment manager's trust anchor (config/CrtHardCode under the web
# app's WEB-INF/classes, as comma-separated signed byte values) and packages of every kind signed
# with it (SignedPackageMaker): good ones in the output folder (the basic one with the install script
# of stubs/node/package), and the same with a fault in its one_byte_changed, other_ca, no_signature
# and signer_revoked folders. Each run makes a new CA.
# Needs the compiled tests and the laid-out Tomcat: mvn -q -o -pl 005_dm package -DskipTests
# Usage: sh 005_dm/src/test/resources/make-signed-packages.sh [tomcat folder] [output folder]
set -e
module=$(cd "$(dirname "$0")/../../.." && pwd)
tomcat=${1:-$module/target/tomcat}
out=${2:-$module/target/packages}
java -cp "$module/target/test-classes:$tomcat/dm/webapp/WEB-INF/lib/*" com.huawei.dm.tools.cms.SignedPackageMaker \
    "$tomcat/dm/webapp/WEB-INF/classes" "$out" "$module/../stubs/node/package/install.sh"

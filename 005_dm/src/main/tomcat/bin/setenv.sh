# Sourced by catalina.sh. Where the HTTPS connector listens (conf/server.xml reads these; a run may
# override them in CATALINA_OPTS), and the log4j2 configuration of the plug-ins in lib/.
CATALINA_OPTS="-Ddm.address=127.0.0.1 -Ddm.https.port=8443 -Ddm.shutdown.port=8005 $CATALINA_OPTS"
CATALINA_OPTS="$CATALINA_OPTS -Dlog4j.configurationFile=$CATALINA_BASE/conf/log4j2.xml"

# Sourced by catalina.sh. Where the HTTPS connector listens (conf/server.xml reads these; a run may
# override them in CATALINA_OPTS). The plug-ins in lib/ log through lib/log4j2.xml.
CATALINA_OPTS="-Ddm.address=127.0.0.1 -Ddm.https.port=8443 -Ddm.shutdown.port=8005 $CATALINA_OPTS"

# Sourced by catalina.sh: the log4j2 configuration of the plug-ins in lib/.
CATALINA_OPTS="$CATALINA_OPTS -Dlog4j.configurationFile=$CATALINA_BASE/conf/log4j2.xml"

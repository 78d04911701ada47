#!/bin/bash
# Stands in for: the node pre-check tool that the deployment manager ships in its dm/precheck folder.
# RefreshProgress (005_dm) sends every file of dm/precheck to a node's /opt/fusionstorage/precheck/,
# starts `sh /opt/fusionstorage/precheck/precheck.sh &` as root and follows the last line of
# /var/log/precheck.log until it says "success" or "failed" (VerifyPrecheck); after "failed" it reads
# the last line of /opt/fusionstorage/precheck/precheck_error_code.log, "<check>/<error code>/<values>",
# whose values fill {0}, {1}, ... of the code's reason. The exit code is 0 when every check passed
# (deploymanager_precheck.sh, the pre-install entry, hands it on).
# Check made: the free space of /home (at least 1 GB; error 48322101, {0} = the node). A node (a
# 127.0.0.x address of this sshd, see node-address) with a file /etc/dm-node/<address>/home_free_kb
# has that free space in KB; other nodes report what df says.
log=/var/log/precheck.log
codes=/opt/fusionstorage/precheck/precheck_error_code.log
address=$(/usr/local/lib/dm-node/node-address 2>/dev/null)
[ -n "$address" ] || address=$(hostname -I 2>/dev/null | awk '{print $1}')
echo "$(date '+%F %T') precheck of $address start" >> "$log"
if [ -f "/etc/dm-node/$address/home_free_kb" ]; then
    free_kb=$(cat "/etc/dm-node/$address/home_free_kb")
else
    free_kb=$(df -Pk /home | awk 'NR == 2 {print $4}')
fi
if [ "${free_kb:-0}" -lt 1048576 ]; then
    echo "home_space/48322101/$address" >> "$codes"
    echo "$(date '+%F %T') precheck of $address failed: /home has $free_kb KB free" >> "$log"
    exit 1
fi
echo "$(date '+%F %T') precheck of $address success" >> "$log"

#!/bin/bash
# Stands in for: the install script of a storage software package (the package's install.sh, which
# the node's unpack script lays into /opt/fusionstorage/repository/deploymanager_pkg/DSwareSoft/).
# RefreshProgress / PreinstallProgress (005_dm) start it as root with
# `nohup bash .../DSwareSoft/install.sh [production_preinstall] ... &`, check with ps that it runs,
# and TaskLogTimer reads /home/process.log every 3 s: one line per step,
# "<time>/<node progress>/<action type>/<action status>/<component>" (action type 1 install, status
# 2 running, 3 success, 4 failed); the install is done at "Micro Package" installed (1/3).
# It leaves nothing installed behind (no agent, no rpm), so the node can be installed again.
# A node (a 127.0.0.x address of this sshd, see stubs/node/node-address) with a file
# /etc/dm-node/<address>/install_fails fails its "Micro Package" step; the script then exits 1.
log=/home/process.log
address=$(/usr/local/lib/dm-node/node-address 2>/dev/null)
step() {
    echo "$(date '+%F %T')/$1/$2/$3/$4" >> "$log"
}
step 10 1 2 "Deploy Manager"
sleep 4
step 40 1 3 "Deploy Manager"
sleep 4
step 60 1 2 "Micro Package"
sleep 4
if [ -n "$address" ] && [ -f "/etc/dm-node/$address/install_fails" ]; then
    step 60 1 4 "Micro Package"
    exit 1
fi
step 100 1 3 "Micro Package"

#!/bin/bash
# Stands in for: the storage nodes that the deployment manager (005_dm: SshDriver, HostConnent,
# POST /deployment/server_connection, /deployment/management_servers, GET /deployment/servers)
# logs into over SSH. Makes this machine's sshd (port 22; every 127.0.0.x address is one node)
# such a node: a login user that switches to root with `su - root` and root's password, a root
# password, and root password login from loopback (sshd-dm-nodes.conf). Run as root; needs the
# Debian packages openssh-server and net-tools (`route`, read for the gateways), and rpm (the
# pre-checks ask a node's rpm database whether the agent is installed; an empty one says no).
set -e
cd "$(dirname "$0")"
NODE_USER=dmnode
NODE_PASSWORD=dmnode-pw
ROOT_PASSWORD=dmroot-pw

id "$NODE_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$NODE_USER"
echo "$NODE_USER:$NODE_PASSWORD" | chpasswd
echo "root:$ROOT_PASSWORD" | chpasswd
install -m 644 sshd-dm-nodes.conf /etc/ssh/sshd_config.d/dm-nodes.conf
# Pre-checks of PUT /deployment/management_servers: node identity, login settings and DMI data per
# node; 127.0.0.8 has too little memory for the video scenario (32 GB), 127.0.0.9 a Chinese locale.
install -D -m 755 node-address /usr/local/lib/dm-node/node-address
install -m 644 dm-node-profile.sh /etc/profile.d/dm-node.sh
install -m 755 dmidecode /usr/local/sbin/dmidecode
install -d /etc/dm-node/127.0.0.8 /etc/dm-node/127.0.0.9
printf 'system_product=Generic Storage Server\nboard_product=\nmemory_device=16 GB\nmemory_device=16 GB\n' \
    > /etc/dm-node/127.0.0.8/dmi
echo 'export LANG=zh_CN.UTF-8' > /etc/dm-node/127.0.0.9/profile
# The nodes that pass the pre-checks (127.0.0.2/.3, and .6/.7 of the install task) have 4 processors
# (HardwareCheckHandler needs 4) whatever this machine has (see dm-node-profile.sh).
for node in 127.0.0.2 127.0.0.3 127.0.0.6 127.0.0.7; do
    install -d "/etc/dm-node/$node"
    printf 'processor\t: %s\n\n' 0 1 2 3 > "/etc/dm-node/$node/cpuinfo"
done
# The install task (POST /deployment/deploy_service_task; the node tools in dm-tools/, the package's
# install.sh in package/): 127.0.0.6 has 500 MB free in /home (its pre-check fails), the install
# script of 127.0.0.7 fails.
install -d /etc/dm-node/127.0.0.6 /etc/dm-node/127.0.0.7
echo 512000 > /etc/dm-node/127.0.0.6/home_free_kb
touch /etc/dm-node/127.0.0.7/install_fails
/usr/sbin/sshd -t
if service ssh status >/dev/null; then
    service ssh reload
else
    service ssh start
fi

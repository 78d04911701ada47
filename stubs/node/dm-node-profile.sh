# Stands in for: the login settings (e.g. the locale, LANG) that a storage node's own /etc/profile
# sets; 005_dm's LanguageCheckHandler reads LANG after `source /etc/profile`. A node (a 127.0.0.x
# address of this sshd, see node-address) with a file /etc/dm-node/<address>/profile gets it
# sourced into its login shells; other sessions are left as they are.
# Installed by stubs/node/setup.sh as /etc/profile.d/dm-node.sh.
if [ -x /usr/local/lib/dm-node/node-address ]; then
    dm_node_address=$(/usr/local/lib/dm-node/node-address)
    if [ -n "$dm_node_address" ] && [ -f "/etc/dm-node/$dm_node_address/profile" ]; then
        . "/etc/dm-node/$dm_node_address/profile"
    fi
    unset dm_node_address
fi

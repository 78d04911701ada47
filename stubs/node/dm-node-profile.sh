# Stands in for: the login settings (e.g. the locale, LANG) that a storage node's own /etc/profile
# sets, and the node's processor list (/proc/cpuinfo). 005_dm's LanguageCheckHandler reads LANG
# after `source /etc/profile`; HardwareCheckHandler counts the node's CPUs with
# `cat /proc/cpuinfo|grep processor| wc -l`. A node (a 127.0.0.x address of this sshd, see
# node-address) with a file /etc/dm-node/<address>/profile gets it sourced into its login shells;
# one with a file /etc/dm-node/<address>/cpuinfo gets that file for /proc/cpuinfo when its login
# shell runs `cat` (a shell function of that shell only; scripts it starts read the real one).
# Other sessions are left as they are.
# Installed by stubs/node/setup.sh as /etc/profile.d/dm-node.sh.
if [ -x /usr/local/lib/dm-node/node-address ]; then
    dm_node_address=$(/usr/local/lib/dm-node/node-address)
    if [ -n "$dm_node_address" ] && [ -f "/etc/dm-node/$dm_node_address/profile" ]; then
        . "/etc/dm-node/$dm_node_address/profile"
    fi
    if [ -n "$dm_node_address" ] && [ -f "/etc/dm-node/$dm_node_address/cpuinfo" ]; then
        dm_node_cpuinfo="/etc/dm-node/$dm_node_address/cpuinfo"
        cat() {
            for dm_node_arg do
                shift
                if [ "$dm_node_arg" = /proc/cpuinfo ]; then
                    set -- "$@" "$dm_node_cpuinfo"
                else
                    set -- "$@" "$dm_node_arg"
                fi
            done
            unset dm_node_arg
            command cat "$@"
        }
    fi
    unset dm_node_address
fi
